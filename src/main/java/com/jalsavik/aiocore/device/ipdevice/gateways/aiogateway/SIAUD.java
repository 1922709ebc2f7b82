/*
 * Decodes the SIAUD variant by delegating to SIAU.resolvePushStateDetail with the SIAUD type; the
 * type argument passed in is ignored.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway;

import com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway.push.AioPushException;
import com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway.push.AioPushState;

public class SIAUD
{
	public final static String			DEFAULT_TYPE	= "SIAUD";
	
	static AioPushState[] resolvePushStateDetail(String type, String data) throws AioPushException
	{
		return SIAU.resolvePushStateDetail(DEFAULT_TYPE, data);
	}
}
