// Stand-in for the maker's licence service provider interface, found by ServiceLoader.
package net.gdface.license;

public interface LicenseProvider {
	String getLicenseKey();

	String getLicenseCode();
}
