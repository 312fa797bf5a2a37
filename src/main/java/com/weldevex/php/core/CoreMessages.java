package com.weldevex.php.core;

import org.eclipse.osgi.util.NLS;

/**
 * Messages of the core plug-in shown to users
 * 
 */
public class CoreMessages extends NLS {

	private static final String BUNDLE_NAME = "com.weldevex.php.core.messages"; //$NON-NLS-1$

	/** The CSS cache was written by another version */
	public static String CssCacheManager_incompatibleCacheVersion;

	static {
		// Fills each public static String field from the bundle entry with the same name, so field
		// names must match the keys.
		NLS.initializeMessages(BUNDLE_NAME, CoreMessages.class);
	}

}
