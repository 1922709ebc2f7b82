/*
 * Decodes a generic push string of the form "type:address:state" into one AioPushState. The
 * one-letter type is translated to a value-type name, and the state is stored under the empty key.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway;

import com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway.push.AioPushException;
import com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway.push.AioPushState;

// B:3680:0
public class SV
{
	public static final String	DEFAULT_TYPE	= "SV";
	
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
		
		// split drops trailing empty strings, so "B:3680:" yields only two parts and is rejected
		// here; any parts after the third are ignored.
		String[] params = data.split(":");
		if(params.length < 3)
		{
			final AioPushException aioPushError = new AioPushException(
					"argument data(" + data + ") format is invalid");
			aioPushError.fillInStackTrace();
			throw aioPushError;
		}
		
		String type = params[0];
		String adr = params[1];
		String state = params[2];
		// Each of the three parts must be non-empty, so ":3680:0" fails on the type.
		if(type.length() <= 0)
		{
			final AioPushException aioPushError = new AioPushException(
					"argument data(" + data + ") format is invalid");
			aioPushError.fillInStackTrace();
			throw aioPushError;			
		}
		if(adr.length() <= 0)
		{
			final AioPushException aioPushError = new AioPushException(
					"argument data(" + data + ") format is invalid");
			aioPushError.fillInStackTrace();
			throw aioPushError;			
		}
		if (state.length() <= 0)
		{
			final AioPushException aioPushError = new AioPushException(
					"argument data(" + data + ") format is invalid");
			aioPushError.fillInStackTrace();
			throw aioPushError;						
		}
		
		// Letters match case-insensitively, so "B:3680:0" becomes type ONOFF, address "3680" and
		// state "0". Any other type string passes through unchanged.
		if(type.equalsIgnoreCase("B"))
		{
			type = "ONOFF";
		}
		else if(type.equalsIgnoreCase("I"))
		{
			type = "INT";
		}
		else if(type.equalsIgnoreCase("F"))
		{
			type = "FLOAT";
		}
		else if(type.equalsIgnoreCase("S"))
		{
			type = "STRING";
		}
		else if(type.equalsIgnoreCase("E"))
		{
			type = "EVENT";
		}
		
		
		final AioPushState pushState = new AioPushState(type, adr, data);
		pushState.addState("", state);
		
		return new AioPushState[] { pushState };
		
		
	}
}
