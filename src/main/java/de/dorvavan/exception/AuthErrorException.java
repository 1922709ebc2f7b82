package de.dorvavan.exception;

import de.dorvavan.java.services.event.AuthErrorEvent;

/**
 * A gateway answered that the admin password is wrong.
 */
public class AuthErrorException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Null until setAuthErrorEvent; the exception carries no message of its own.
	 */
	private AuthErrorEvent authErrorEvent;

	public AuthErrorEvent getAuthErrorEvent() {
		return authErrorEvent;
	}

	public void setAuthErrorEvent(AuthErrorEvent authErrorEvent) {
		this.authErrorEvent = authErrorEvent;
	}
}
