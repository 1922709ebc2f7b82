package de.dorvavan.java.services.event;

import java.util.EventObject;

/**
 * A gateway answered with an error, or could not be reached.
 */
public class GatewayErrorEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private String reason;

	public GatewayErrorEvent(Object source) {
		super(source);
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}
}
