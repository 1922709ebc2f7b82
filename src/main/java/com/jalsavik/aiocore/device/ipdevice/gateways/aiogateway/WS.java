/*
 * Forwards WS push strings unchanged to WS300.resolvePushState and returns its result.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway;

import com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway.push.AioPushException;
import com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway.push.AioPushState;

public class WS
{
	public static AioPushState[] resolvePushState(String data) throws AioPushException
	{
		return WS300.resolvePushState(data);
	}
}
