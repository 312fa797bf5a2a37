package com.weldevex.php.core.core.key;

/**
 * Status of the product's license
 * 
 */
public enum LicenseStatus {
	/**
	 * There are only two states: a license is either accepted or not, with nothing in between.
	 */
	LICENSED, NOT_LICENSED
}
