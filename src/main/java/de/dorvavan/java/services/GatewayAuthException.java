package de.dorvavan.java.services;

import com.jalsavik.aiocore.device.ipdevice.gateways.AioGatewayAuthException;

/**
 * The gateway refused the password ({XC_AUT}).
 */
public class GatewayAuthException extends AioGatewayAuthException {

	/**
	 * Adds no state; catching AioGatewayAuthException also catches this.
	 */
	private static final long serialVersionUID = 1L;
}
