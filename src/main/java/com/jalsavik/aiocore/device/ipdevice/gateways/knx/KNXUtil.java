/*
 * Packs a delimited KNX address string into one int. The full toAddress splits the string on a
 * literal delimiter, takes the layout from the part count unless a type is given, and shifts the
 * parts into place. The shorter overloads default group to true and type to ADDRESS_AUTO. A null
 * or empty string, too many parts, or a non-numeric part all give 0.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.knx;

import java.util.regex.Pattern;

public class KNXUtil {
	
	public static final int ADDRESS_AUTO = 0;
	
	public static final int ADDRESS1 = 1;
	
	public static final int ADDRESS2 = 2;
	
	public static final int ADDRESS3 = 3;
	

    public static final int toAddress(String address, int type, char delimeter, boolean group) {
    	int result = 0;
    	if (address != null && !address.isEmpty()) {
    		// first step: split the address parts
    		String[] parts = address.split(Pattern.quote(Character.toString(delimeter)));
    		if (parts.length > 3) { 
    			return result;
    		} else {
    			// Through the shorter overloads group is true, so "1/2" returns 0.
    			if (group && parts.length != 3) { 
        			return result;
    			}
    		}
    		if (type == ADDRESS_AUTO) {
    			type = parts.length;
    		}
    		
    		// second step: check for type
    		switch(type) {
    		case ADDRESS1: // x
    			try {
    				int p1 = Integer.parseInt(parts[0]);
    				result = p1;
    			} catch(NumberFormatException e) { }
    			break;
    		case ADDRESS2: // x.y
    			try {
    				int p1 = Integer.parseInt(parts[0]);
    				int p2 = Integer.parseInt(parts[1]);

    				// With group false, "1/200" gives (1 << 11) + 200 = 2248.
    				result = ((p1 << 11) + p2);
    			} catch(NumberFormatException e) { }
    			break;
    		case ADDRESS3: // x.y.z
    			try {
    				int p1 = Integer.parseInt(parts[0]);
    				int p2 = Integer.parseInt(parts[1]);
    				int p3 = Integer.parseInt(parts[2]);

    				// "1/2/3" gives 2048 + 512 + 3 = 2563.
    				result = ((p1 << 11) + (p2 << 8) + p3);
    			} catch(NumberFormatException e) { }
    			break;
    		}
    	}
    	return result;
    }
    
    public static final int toAddress(String address, int type , char delimeter) {
    	return toAddress(address, type, delimeter, true);
    }
    
    public static final int toAddress(String address, char delimeter) {
    	return toAddress(address, ADDRESS_AUTO, delimeter);
    }

}
