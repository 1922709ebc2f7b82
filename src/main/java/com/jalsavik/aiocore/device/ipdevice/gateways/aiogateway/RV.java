/*
 * Decodes a fixed 20-character hexadecimal push string from an RV device into one AioPushState
 * carrying power, energy total and current readings. resolvePushState checks the length, cuts
 * fixed character ranges, scales each hex field and formats it with a US locale, so the decimal
 * separator is always a dot.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway;

import com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway.push.AioPushException;
import com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway.push.AioPushState;

import java.util.Locale;

public class RV
{
	public static final String DEFAULT_TYPE = "RV";
	
	/**
	 * Keys under which the readings are stored; Default has the empty key and receives the same
	 * value as Watt.
	 */
	public enum Channel
	{
		Watt("watt"),
		Total("total"),
		Ampere("ampere"),
		Default(""),
		;
		
		public final String							name;
		
		private Channel(String name)
		{
			this.name = name;
		}
	}

	public static AioPushState[] resolvePushState(String data) throws AioPushException
	{
		if (data == null)
		{
			AioPushException aioPushError =new AioPushException("argument data is null");
			aioPushError.fillInStackTrace();
			throw aioPushError;
		}
		// Exactly 20 characters are required because every field below is read at a fixed offset;
		// a non-hex character still fails later, with NumberFormatException from Integer.valueOf
		// rather than AioPushException.
		if(data.length() != 20)
		{
			AioPushException aioPushError =new AioPushException("argument data("+data+") format is invalid");
			aioPushError.fillInStackTrace();
			throw aioPushError;
		}
		
		String adr = null;
		String wattState = null;
		String totalState = null;
		String ampereState = null;
		
		String s = null;
		int value = -1;
		float temp = 0f;

		adr = data.substring(0, 6);
		s = data.substring(10,14);
		value = Integer.valueOf(s, 16);
		// Characters 10 to 13 count tenths, so "04D2" is 1234 and becomes "123.4".
		temp = value / 10f;
		wattState = String.format(Locale.US, "%.1f", temp);
		
		s = data.substring(16,20);
		value = Integer.valueOf(s, 16);
		temp = value / 100f;
		totalState = String.format(Locale.US, "%.2f", temp);
		
		// Current comes from two one-byte fields, with characters 6-7 as the whole part and 8-9 as
		// the hundredths: "0A" then "32" gives (10*100+50)/100 = "10.50". Characters 14-15 are
		// never read.
		s = data.substring(6,8);
		value = Integer.valueOf(s, 16);
		temp = value * 100f;
		s = data.substring(8,10);
		value = Integer.valueOf(s, 16);
		temp = (temp + value) / 100f;
		ampereState = String.format(Locale.US, "%.2f", temp);
		
		if(wattState == null && totalState == null && ampereState == null)
		{
			AioPushException aioPushError =new AioPushException("argument data("+data+") format is not supported");
			aioPushError.fillInStackTrace();
			throw aioPushError;
		}


		final AioPushState pushState = new AioPushState(DEFAULT_TYPE, adr, data);
		if(wattState != null)
		{
			pushState.addState(Channel.Default.name, wattState);
			pushState.addState(Channel.Watt.name, wattState);
		}
		if(totalState != null)
		{
			pushState.addState(Channel.Total.name, totalState);
		}
		if(ampereState != null)
		{
			pushState.addState(Channel.Ampere.name, ampereState);
		}

		return new AioPushState[] { pushState };		
	}
}
