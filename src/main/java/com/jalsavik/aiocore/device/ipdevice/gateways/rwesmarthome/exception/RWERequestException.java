/*
 * Wraps a lower-level failure as its cause, optionally with a message, so the original Throwable
 * stays attached.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.exception;

import java.io.IOException;

public class RWERequestException extends IOException {

	private static final long serialVersionUID = -3819168479443783440L;

	public RWERequestException(Throwable t){
		super(t);
	}

	public RWERequestException(String msg, Throwable t){
		super(msg,t);
	}

}
