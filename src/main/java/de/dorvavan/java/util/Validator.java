package de.dorvavan.java.util;

import com.jalsavik.aiocore.utils.IPAddressValidator;

public class Validator {

	/** @return true for four dotted numbers of 0 to 255 */
	public static boolean validateIPV4(String address) {
		// Every subnet check in NetworkUtil passes through here first.
		return IPAddressValidator.validate(address);
	}
}
