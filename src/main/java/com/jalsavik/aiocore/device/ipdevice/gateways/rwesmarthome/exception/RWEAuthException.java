/*
 * Signals rejected credentials; ControlHandler.login throws it when the error text equals
 * InvalidCredentials.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.exception;

import java.io.IOException;

public class RWEAuthException extends IOException {

	private static final long serialVersionUID = 8765125673367237252L;

	public RWEAuthException(String msg){
		super(msg);
	}
}
