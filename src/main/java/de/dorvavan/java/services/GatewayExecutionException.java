package de.dorvavan.java.services;

import java.io.IOException;

/**
 * The gateway or server answered with an error, or with a reply it can't be read from.
 */
public class GatewayExecutionException extends IOException {

	private static final long serialVersionUID = 1L;

	public GatewayExecutionException(String message) {
		super(message);
	}
}
