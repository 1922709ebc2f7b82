package com.jalsavik.aiocore.utils;

import java.util.regex.Pattern;

public class IPAddressValidator {

	/** Four dotted octets of 0 to 255; leading zeros such as "192.168.000.010" are allowed. */
	private static final Pattern IPV4 = Pattern.compile("((0{0,2}\\d|0?[1-9]\\d|1\\d\\d|2[0-4]\\d|25[0-5])(\\.(?!$)|$)){4}");

	public static boolean validate(String address) {
		return address != null && IPV4.matcher(address).matches();
	}
}
