/*
 * Passes EL push data unchanged to ELRO.resolvePushState, so EL accepts exactly the same
 * six-character format and states.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway;

import com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway.push.AioPushException;
import com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway.push.AioPushState;

public class EL{

	public static AioPushState[] resolvePushState(String data) throws AioPushException{
		return ELRO.resolvePushState(data);
	}
}
