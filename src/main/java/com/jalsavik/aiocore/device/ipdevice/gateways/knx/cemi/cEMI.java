/*
 * Abstract base for frame classes that carries one shared int constant.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.knx.cemi;

public abstract class cEMI {

	public static final int cEMI = 0x0401;
	
	public cEMI() {
		super();
	}
}
