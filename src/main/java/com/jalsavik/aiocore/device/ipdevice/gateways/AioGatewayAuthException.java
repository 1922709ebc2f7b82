/*
 * Signals a gateway authentication failure as an IOException.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways;

import java.io.IOException;

public class AioGatewayAuthException extends IOException {

	private static final long serialVersionUID = 3898847489535020642L;

}
