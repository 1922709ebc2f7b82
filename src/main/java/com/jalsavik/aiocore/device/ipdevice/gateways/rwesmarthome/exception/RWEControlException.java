/*
 * Signals a control reply of an unexpected type or an error reply from the controller.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.exception;

import java.io.IOException;

public class RWEControlException extends IOException {

	private static final long serialVersionUID = -6887631572149890795L;
	
	/**
	 * False unless set through the two-argument constructor; ControlHandler passes true only when
	 * setActuatorStates gets a GenericSHCErrorResponse.
	 */
	private boolean requireUpdateLogicalDeviceAddress = false;

	public RWEControlException(String msg) {
		super(msg);
	}

	public RWEControlException(String msg,
			boolean requireUpdateLogicalDeviceAddress) {
		super(msg);
		this.requireUpdateLogicalDeviceAddress = requireUpdateLogicalDeviceAddress;
	}

	public boolean isRequireUpdateLogicalDeviceAddress() {
		return requireUpdateLogicalDeviceAddress;
	}
	
}
