/*
 * Holds only the type label for this device family.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway;

public class CR {
	public static final String DEFAULT_TYPE = "CR";
}
