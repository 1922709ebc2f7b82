/*
 * Forwards SI push strings unchanged to SIAU.resolvePushState, so SI data is decoded by the window
 * sensor rules, including its variant routing.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway;

import com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway.push.AioPushException;
import com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway.push.AioPushState;

public class SI
{
	public static AioPushState[] resolvePushState(String data) throws AioPushException
	{
		return SIAU.resolvePushState(data);
	}
}
