package com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway.push;

/**
 * Thrown when a pushed state can't be resolved.
 */
public class AioPushException extends Exception {

	/**
	 * Exception is Serializable, so the version is fixed here.
	 */
	private static final long serialVersionUID = 1L;

	public AioPushException(String message) {
		super(message);
	}

	public AioPushException(String message, Throwable cause) {
		super(message, cause);
	}
}
