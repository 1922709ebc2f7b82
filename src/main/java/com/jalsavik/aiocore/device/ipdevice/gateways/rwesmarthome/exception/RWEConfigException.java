/*
 * Signals an outdated configuration; ControlHandler throws it with the message
 * ConfigurationOutOfDate.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.exception;

import java.io.IOException;

public class RWEConfigException extends IOException {

	private static final long serialVersionUID = -1778016024097705040L;

	public RWEConfigException(String msg){
		super(msg);
	}
	
}
