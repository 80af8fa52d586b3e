// Stand-in for the maker's net.gdface.license.BaseLicenseManager: holds the licence key and code.
package net.gdface.license;

import java.util.Iterator;
import java.util.ServiceLoader;

public abstract class BaseLicenseManager implements LicenseManager {
	private volatile String licenseKey;
	private volatile String licenseCode;

	@Override
	public String getLicenseKey() {
		return licenseKey;
	}

	@Override
	public void setLicenseKey(String licenseKey) {
		this.licenseKey = licenseKey;
	}

	@Override
	public String getLicenseCode() {
		return licenseCode;
	}

	@Override
	public void setLicenseCode(String licenseCode) {
		this.licenseCode = licenseCode;
	}

	@Override
	public void installLicenseIfSPIAvailable() {
		Iterator<LicenseProvider> providers = ServiceLoader.load(LicenseProvider.class).iterator();
		if (providers.hasNext()) {
			LicenseProvider provider = providers.next();
			setLicenseKey(provider.getLicenseKey());
			setLicenseCode(provider.getLicenseCode());
		}
	}

	@Override
	public String getDevicesSerial(String licenseKey) throws RegisterException {
		return getDevicesSerial(licenseKey, 0);
	}

	/** drops the NUL characters at the end of a string, such as a C buffer leaves */
	protected static String removeZeroEnd(String str) {
		int end = str.length();
		while (end > 0 && str.charAt(end - 1) == '\0') {
			--end;
		}
		return str.substring(0, end);
	}
}
