/*
 * Carries only a message; ControlHandler never creates it but passes it through from its
 * VersionHandler calls.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.exception;

import java.io.IOException;

public class RWESessionException extends IOException {

	private static final long serialVersionUID = 3107230235650499496L;

	public RWESessionException(String msg){
		super(msg);
	}


}
