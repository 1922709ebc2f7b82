/*
 * Signals a failed gateway command as an IOException.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways;

import java.io.IOException;

public class AioGatewayExecutionException extends IOException {

	private static final long serialVersionUID = 4135947686407255559L;
}
