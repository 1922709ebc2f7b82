/*
 * Passes FS push data unchanged to FS20.resolvePushState, which supplies the results and any
 * AioPushException.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway;

import com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway.push.AioPushException;
import com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway.push.AioPushState;

public class FS {

	public static AioPushState[] resolvePushState(String data) throws AioPushException{
		return FS20.resolvePushState(data);
	}
}
