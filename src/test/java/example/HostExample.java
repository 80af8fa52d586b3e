/*
 * Shows a host loading the face library by class name and reading the API instance and licence
 * manager from the returned context. It then gives the SDK an Android context and asks for the
 * device serial and an online licence. After that it installs a key and code and runs detection on
 * a blank 320x240 bitmap. Failures of the online request and of detection are printed, not raised.
 */
package example;

import java.util.Map;

import android.graphics.Bitmap;

import net.gdface.license.LicenseManager;
import net.gdface.license.RegisterException;
import net.gdface.sdk.BaseFaceApiLocal;
import net.gdface.sdk.ContextLoader;
import net.gdface.sdk.ContextLoader.ContextField;
import net.sylaren.zyfsdk.SdkRuntime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part: loads the library, licenses it and calls it. Run as the README says, with
 * RegisterServer started first.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
	@Test
	public void run() throws Exception {
		Map<ContextField, Object> context = ContextLoader.loadContext("net.sylaren.zyfsdk.FaceApiZyfAndroid");
		BaseFaceApiLocal faceApi = (BaseFaceApiLocal) context.get(ContextField.INSTANCE);
		LicenseManager licenseManager = (LicenseManager) context.get(ContextField.LICENCE_MANAGER);
		SdkRuntime.setContext(RuntimeEnvironment.getApplication());
		String licenseKey = "example-key";
		System.out.println("device serial: " + licenseManager.getDevicesSerial(licenseKey));
		try {
			System.out.println("licence code: " + licenseManager.licenseOnline(licenseKey));
		} catch (RegisterException e) {
			System.out.println("online licence: " + e.getMessage());
		}
		licenseManager.setLicenseKey(licenseKey);
		licenseManager.setLicenseCode("bm90LWEtbGljZW5jZQ==");
		try {
			System.out.println("faces: " + faceApi.detectFace(Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888), 0));
		} catch (RuntimeException e) {
			// Only the wrapped cause's message is printed, not the outer exception's.
			System.out.println("detectFace: " + e.getCause().getMessage());
		}
	}
}
