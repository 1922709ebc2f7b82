package com.jalsavik.aiocore.device;

import com.jalsavik.aiocore.Command;
import com.jalsavik.aiocore.ExecuteCommandResultEvent;

/**
 * A configured device. Devices reached through a gateway name it in {@link #gateway}; IP devices
 * extend this class and override {@link #sendCommand(Command)}.
 */
public class Device {

	public String id;

	public String address;

	public String data;

	/** Name of the gateway that controls this device, empty for a device reached directly. */
	public String gateway;

	public String type;

	public String user;

	public String password;

	public String udn;

	public String upnpdesc;

	/** 2 asks for digest authentication. */
	public int authType;

	/**
	 * True when a gateway name is set, meaning the device is reached through a gateway, not that
	 * it is one.
	 */
	public boolean isGateway() {
		return isNotEmpty(gateway);
	}

	/**
	 * The default reports a failed result instead of throwing, so callers always get an event
	 * back.
	 */
	public ExecuteCommandResultEvent sendCommand(Command command) {
		return new ExecuteCommandResultEvent(this, false, command, "command not supported by " + getClass().getSimpleName());
	}

	/**
	 * Both null and "" count as empty.
	 */
	protected boolean isNotEmpty(String value) {
		return value != null && !value.isEmpty();
	}
}
