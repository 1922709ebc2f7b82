package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.util;

import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.xml.CustomTreeStrategy;

import java.io.StringWriter;

import org.simpleframework.xml.core.Persister;

public class Util {

	/**
	 * The object as the XML text that is sent to or read from the controller.
	 */
	public static String toString(Object object) throws Exception {
		// A new Persister is built on each call, with nothing shared between calls.
		StringWriter sw = new StringWriter();
		// "type" names the class attribute and "length" the array length. Reading must use the
		// same labels to get the subclasses back.
		new Persister(new CustomTreeStrategy("type", "length")).write(object, sw);
		return sw.toString();
	}
}
