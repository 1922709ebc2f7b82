/*
 * Signals a version mismatch, carrying the requested and expected version strings next to the
 * message.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.exception;

import java.io.IOException;

public class RWEVersionException extends IOException {

	private static final long serialVersionUID = -208459387607371318L;

	/**
	 * Both version fields are set in the constructor and can be replaced later through the
	 * setters.
	 */
	private String requestedVersion;

	private String expectedVerison;

	public RWEVersionException(String msg, String requestedVersion,
			String expectedVerison) {
		super(msg);
		this.requestedVersion = requestedVersion;
		this.expectedVerison = expectedVerison;
	}

	public String getRequestedVersion() {
		return requestedVersion;
	}

	public void setRequestedVersion(String requestedVersion) {
		this.requestedVersion = requestedVersion;
	}

	public String getExpectedVerison() {
		return expectedVerison;
	}

	public void setExpectedVerison(String expectedVerison) {
		this.expectedVerison = expectedVerison;
	}

}
