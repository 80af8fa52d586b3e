// Stand-in for the maker's net.gdface.license.LicenseManager: what a library's licence manager offers.
package net.gdface.license;

public interface LicenseManager {
	String getLicenseKey();

	void setLicenseKey(String licenseKey);

	String getLicenseCode();

	void setLicenseCode(String licenseCode);

	/** takes key and code from a LicenseProvider, when ServiceLoader finds one */
	void installLicenseIfSPIAvailable();

	boolean validateLicense(String licenseKey, String licenseCode);

	/** the serial of this device for the key, as the register server wants it */
	String getDevicesSerial(String licenseKey) throws RegisterException;

	String getDevicesSerial(String licenseKey, int ntype) throws RegisterException;

	boolean licenseOnlineSupported();

	/** asks the register server for a licence code */
	String licenseOnline(String licenseKey) throws RegisterException;

	String licenseOnline(String licenseKey, int ntype) throws RegisterException;
}
