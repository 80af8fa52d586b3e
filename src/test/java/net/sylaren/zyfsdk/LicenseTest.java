/*
 * Tests the licence manager and the loading of the face API with the engine's licence check left
 * as is, so it refuses the installed code. It covers device serials, an online request answered by
 * a local register server and validation. It also covers the key and code setters, the errors a
 * pooled call raises, context loading and status code lookup. tearDown restores the provider's key
 * and code after tests that change them.
 */
package net.sylaren.zyfsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.seltaren.facemodel.RegisterServer;

import java.net.ConnectException;
import java.util.Base64;
import java.util.Map;

import net.gdface.license.LicenseManager;
import net.gdface.license.RegisterException;
import net.gdface.sdk.ContextLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The licence jobs and loading, with the engine's licence check in force.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
	/**
	 * hostLoadsContext checks that context loading hands out this same manager.
	 */
	private final LicenseManager manager = FaceApiZyfAndroid.licenseManager();

	@Before
	public void setUp() {
		SdkRuntime.setContext(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		manager.setLicenseKey(TestLicenseProvider.KEY);
		manager.setLicenseCode(TestLicenseProvider.CODE);
	}

	@Test
	public void devicesSerialIsKeyCodeOfKeyAndDevice() throws Exception {
		String serial = manager.getDevicesSerial("key-1");
		// The serial is Base64 of a 32-byte key code; the MIME decoder tolerates line breaks.
		assertEquals(32, Base64.getMimeDecoder().decode(serial).length);
		// The overload with 1 gives the same serial as the one-argument call.
		assertEquals(serial, manager.getDevicesSerial("key-1", 1));
		assertNotEquals(serial, manager.getDevicesSerial("key-2"));
		try {
			// The engine rejects an empty key, and the manager reports it as
			// REG_FAIL_TO_GET_DEVICE_SERIAL.
			manager.getDevicesSerial("");
			fail();
		} catch (RegisterException e) {
			assertEquals("REG_FAIL_TO_GET_DEVICE_SERIAL", e.getMessage());
		}
	}

	@Test
	public void licenseOnlineIsRefusedByRegisterServer() throws Exception {
		// The server blocks in its accept loop, so it runs on a daemon thread that cannot keep the
		// JVM alive.
		Thread server = new Thread(() -> {
			try {
				RegisterServer.main(new String[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		server.setDaemon(true);
		server.start();
		// Points the manager at loopback, where the server listens.
		System.setProperty("zyf.register.host", "127.0.0.1");
		// While the server is not yet accepting, retries up to 50 times, 100 ms apart, about 5
		// seconds; any other failure, or running out of tries, falls through to the assertion.
		for (int tries = 0;; ++tries) {
			try {
				manager.licenseOnline("key-1");
				fail();
			} catch (RegisterException e) {
				if (e.getCause() instanceof ConnectException && tries < 50) {
					Thread.sleep(100);
					continue;
				}
				// The server's refusal comes back as the cause, REG_INVALID_SERIAL.
				assertEquals("REG_INVALID_SERIAL", e.getCause().getMessage());
				return;
			}
		}
	}

	@Test
	public void validateLicenseRefusesWithoutEngineAcceptance() {
		// The engine refuses the provider's code and an empty code alike, so both validate false.
		assertFalse(manager.validateLicense(TestLicenseProvider.KEY, TestLicenseProvider.CODE));
		assertFalse(manager.validateLicense(TestLicenseProvider.KEY, ""));
	}

	@Test
	public void licenseInstalledFromProviderAndSetters() {
		// The provider's key and code are installed without any setter call.
		assertEquals(TestLicenseProvider.KEY, manager.getLicenseKey());
		assertEquals(TestLicenseProvider.CODE, manager.getLicenseCode());
		manager.setLicenseKey("other");
		assertEquals("other", manager.getLicenseKey());
	}

	/**
	 * Returns the message of the SdkInitException behind a failed pooled call; fail() throws
	 * AssertionError, which is not a RuntimeException, so it escapes the catch.
	 */
	private static String pooledCallFailure() {
		try {
			FaceApiZyfAndroid.getInstance().compareCode(new byte[2056], new byte[2056]);
			fail();
			return null;
		} catch (RuntimeException e) {
			assertTrue(e.getCause() instanceof SdkInitException);
			return e.getCause().getMessage();
		}
	}

	@Test
	public void pooledCallNeedsKeyAndAcceptedCode() {
		// With the provider's key and code, the engine's refusal, code 35, surfaces as
		// ZY_E_KEY_CHANGED.
		assertTrue(pooledCallFailure().startsWith("ZY_E_KEY_CHANGED"));
		// A null key, and then an empty code, are each reported with their own message before any
		// engine refusal.
		manager.setLicenseKey(null);
		assertEquals("EMPTY licenseKey,must call setLicenseKey() firstly", pooledCallFailure());
		manager.setLicenseKey(TestLicenseProvider.KEY);
		manager.setLicenseCode("");
		assertEquals("EMPTY licenseCode,must call setLicenseCode() firstly", pooledCallFailure());
	}

	@Test
	public void hostLoadsContext() throws Exception {
		Map<ContextLoader.ContextField, Object> context = ContextLoader.loadContext(FaceApiZyfAndroid.class.getName());
		assertSame(FaceApiZyfAndroid.getInstance(), context.get(ContextLoader.ContextField.INSTANCE));
		assertSame(manager, context.get(ContextLoader.ContextField.LICENCE_MANAGER));
		// The capacity map reports the feature size as the string 2056.
		assertEquals("2056", FaceApiZyfAndroid.getInstance().getCapacity().get("FEATURE_SIZE"));
	}

	@Test
	public void jniCodeMapsKnownAndUnknownCodes() {
		assertSame(SdkStatus.ZY_OK, SdkStatus.jniCode(0));
		// 35 maps to ZY_E_KEY_CHANGED, and an unmapped code such as -1 maps to UNKNOW_ERROR.
		assertSame(SdkStatus.ZY_E_KEY_CHANGED, SdkStatus.jniCode(35));
		assertSame(SdkStatus.UNKNOW_ERROR, SdkStatus.jniCode(-1));
	}
}
