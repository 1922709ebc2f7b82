/*
 * Checked exception for configuration failures, built from a message, a message with a cause, or a
 * cause alone.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.logitecharmony.config;

public class HarmonyConfigException extends Exception {

	private static final long serialVersionUID = 3054928825133300490L;

	public HarmonyConfigException(String msg) {
		super(msg);
	}

	public HarmonyConfigException(String msg, Throwable t) {
		super(msg, t);
	}

	public HarmonyConfigException(Throwable t) {
		super(t);
	}

}
