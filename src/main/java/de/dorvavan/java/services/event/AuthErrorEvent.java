/*
 * Event that carries the MAC address of the gateway that refused the password. The address is set
 * after construction and stays null until then.
 */
package de.dorvavan.java.services.event;

import java.util.EventObject;

/**
 * A gateway refused the admin password.
 */
public class AuthErrorEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private String macAddress;

	public AuthErrorEvent(Object source) {
		super(source);
	}

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}
}
