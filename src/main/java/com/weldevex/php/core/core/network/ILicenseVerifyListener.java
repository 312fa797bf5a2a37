package com.weldevex.php.core.core.network;

import com.weldevex.php.core.core.key.ILicense;

/**
 * License verification event listener
 * 
 */
public interface ILicenseVerifyListener {

	/**
	 * Number of different users using the same product exceeds a certain limit
	 * @param license current license of product
	 * @param usersCount number of different users using the same product
	 */
	public void usersLimitExceeded(ILicense license, int usersCount);
		
}
