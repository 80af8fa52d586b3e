package net.sylaren.zyfsdk;

import net.gdface.license.LicenseProvider;

/**
 * The tests' licence provider: a key and a code that the engine's check still refuses.
 */
public class TestLicenseProvider implements LicenseProvider {
	/**
	 * The engine's licence check refuses this pair, so licensed calls fail unless the check is
	 * shadowed.
	 */
	static final String KEY = "test-key";
	static final String CODE = "dGVzdC1jb2Rl";

	@Override
	public String getLicenseKey() {
		return KEY;
	}

	@Override
	public String getLicenseCode() {
		return CODE;
	}
}
