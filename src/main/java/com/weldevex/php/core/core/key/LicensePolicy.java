package com.weldevex.php.core.core.key;

/**
 * The license check of the product. The product's license registration is not part
 * of these sources and no license is installed, so this policy refuses every version:
 * nothing makes it answer {@link LicenseStatus#LICENSED}.
 * 
 */
public class LicensePolicy {

	private static LicensePolicy defaultPolicy;

	/**
	 * @return the license policy of the product
	 */
	public static synchronized LicensePolicy getDefaultLicensePolicy() {
		// The method is synchronized, so lazy creation cannot race and every caller shares one
		// instance.
		if (defaultPolicy == null) {
			defaultPolicy = new LicensePolicy();
		}
		return defaultPolicy;
	}

	/**
	 * @param version product version, major.minor
	 * @return status of the license installed for that version
	 */
	public LicenseStatus getCurrentLicenseStatus(String version) {
		return LicenseStatus.NOT_LICENSED;
	}

	/**
	 * @param version product version, major.minor
	 * @return the license installed for that version
	 * @throws IllegalStateException when no valid license is installed
	 */
	public ILicense validateCurrentLicense(String version) {
		// This always throws, so callers never get an ILicense from this policy.
		throw new IllegalStateException("No license is installed for version " + version); //$NON-NLS-1$
	}

}
