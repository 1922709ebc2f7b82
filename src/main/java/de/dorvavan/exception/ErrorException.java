/*
 * Checked exception that carries the GatewayErrorEvent of a gateway error; the event is attached
 * with setErrorEvent after construction and stays null until then.
 */
package de.dorvavan.exception;

import de.dorvavan.java.services.event.GatewayErrorEvent;

/**
 * A gateway answered with an error.
 */
public class ErrorException extends Exception {

	private static final long serialVersionUID = 1L;

	private GatewayErrorEvent errorEvent;

	public GatewayErrorEvent getErrorEvent() {
		return errorEvent;
	}

	public void setErrorEvent(GatewayErrorEvent errorEvent) {
		this.errorEvent = errorEvent;
	}
}
