/*
 * Decodes an ST push string of the form "address:state" into one AioPushState. The type is always
 * ST, and the single state is stored under the empty key.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway;

import com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway.push.AioPushException;
import com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway.push.AioPushState;

public class ST
{
	public static final String	DEFAULT_TYPE	= "ST";
	
	public static AioPushState[] resolvePushState(String data) throws AioPushException
	{
		if (data == null)
		{
			final AioPushException aioPushError = new AioPushException(
				"argument data is null");
			aioPushError.fillInStackTrace();
			throw aioPushError;
		}
		if (data.length() <= 0)
		{
			final AioPushException aioPushError = new AioPushException(
				"argument data(" + data + ") format is invalid");
			aioPushError.fillInStackTrace();
			throw aioPushError;
		}
		
		// The split is at the first colon, so the state may contain further colons. A colon at
		// position 0, or no colon at all, is rejected because the address would be empty.
		int separator = data.indexOf(":");
		if(separator <= 0)
		{
			final AioPushException aioPushError = new AioPushException(
					"argument data(" + data + ") format is invalid");
			aioPushError.fillInStackTrace();
			throw aioPushError;
		}
		final String adr = data.substring(0, separator);
		// At least one character must follow the colon: "1A2B:on" gives address "1A2B" and state
		// "on", while "1A2B:" is rejected.
		if (data.length() < separator + 2)
		{
			final AioPushException aioPushError = new AioPushException(
					"argument data(" + data + ") format is invalid");
			aioPushError.fillInStackTrace();
			throw aioPushError;			
		}
		
		final String state = data.substring(separator+1);
		if (state != null)
		{
			final AioPushState pushState = new AioPushState(DEFAULT_TYPE, adr, data);
			pushState.addState("", state);
			return new AioPushState[] { pushState };
		}
		
		final AioPushException aioPushError = new AioPushException(
				"argument data(" + data + ") format is not supported");
		aioPushError.fillInStackTrace();
		throw aioPushError;
	}
}
