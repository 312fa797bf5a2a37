package com.weldevex.php.core.core.key;

/**
 * License of the product; its toString() is the license key
 * 
 */
public interface ILicense {

	/**
	 * @return number of different users allowed, 0 or less for no limit
	 */
	public int getUsersLimit();

}
