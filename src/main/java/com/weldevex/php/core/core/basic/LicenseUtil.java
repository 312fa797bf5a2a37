package com.weldevex.php.core.core.basic;

import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.Version;

/**
 * License utilities
 * 
 */
public class LicenseUtil {

	/**
	 * @return version of the product: the version of this plug-in's bundle
	 */
	public static Version getProductVersion() {
		// This is the version of the bundle that loaded this class, not of any other plug-in.
		return FrameworkUtil.getBundle(LicenseUtil.class).getVersion();
	}

}
