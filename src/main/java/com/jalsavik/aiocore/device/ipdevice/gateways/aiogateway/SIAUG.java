/*
 * Encodes commands for, and decodes push strings from, a smoke alarm variant, which SIAU routes
 * here when characters 9 to 11 read "111". Its state byte is two hex digits: the alarm flag, then
 * the error code. buildData writes the byte of a named Status after the address, and
 * resolvePushStateDetail reads it back as a base state with an optional "_alarm" suffix. parse
 * returns only fixed metadata.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway;

import com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway.push.AioPushException;
import com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway.push.AioPushState;
import com.jalsavik.aiocore.utils.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SIAUG
{
	public final static String			DEFAULT_TYPE	= "SIAUG";
	
	/**
	 * Each byte holds the alarm flag in the high nibble and ok, battery or timeout in the low
	 * nibble. The three "all" entries use 0xF in the other nibble. Timeout_Alarm is named "alarm",
	 * not "timeout_alarm".
	 */
	public enum Status
	{
		All_Alarm((byte) 0x1F, "all_alarm"),
		All_Battrey((byte) 0xF1, "all_battery"),
		Timeout_All((byte) 0xF2, "timeout_all"),
		
		OK((byte) 0x00, "ok"),
		OK_Alarm((byte) 0x10, "ok_alarm"),
		Battery((byte) 0x01, "battery"),
		Battery_Alarm((byte) 0x11, "battery_alarm"),
		Timeout((byte) 0x02, "timeout"),
		Timeout_Alarm((byte) 0x12, "alarm"),
		;
		
		public final byte							value;
		public final String							name;
		
		private Status(byte value, String name)
		{
			this.value = value;
			this.name = name;
		}
		
		public static String getCommandName(byte value)
		{
			for (Status d : values())
			{
				if (value == d.value)
				{
					return d.name;
				}
			}
			return null;
		}
		
		public static byte getCommandValue(String name)
		{
			for (Status d : values())
			{
				if (name.equalsIgnoreCase(d.name))
				{
					return d.value;
				}
			}
			return -1;
		}
		
		/**
		 * Returns the constant itself for a case-insensitive name match, or null when nothing
		 * matches; a null command throws NullPointerException.
		 */
		public static Status getStatus(String command)
		{
			for (Status d : values())
			{
				if(command.equalsIgnoreCase(d.name))
				{
					return d;
				}
			}
			
			return null;			
		}
	}


	public static Map<String, String> parse(String command)
	{
		if (!Utils.checkArguments(command))
		{
			return null;
		}
		try
		{
			if (command.length() < 6)
			{
				return null;
			}
			
			Map<String, String> result = new HashMap<>();
			result.put("sensortype", DEFAULT_TYPE);
			result.put("sensor", command.substring(0, 6));
			result.put("sensorname", "Rauchmelder");
			result.put("event", "");
			result.put("eventname", "");

			return result;
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	/**
	 * Appends the byte of the matching constant as two lowercase hex digits. For example,
	 * "battery_alarm" gives the address plus "11", and "all_battery" gives the address plus "f1".
	 * An unknown name gives null.
	 */
	public static String buildData(String address, String command) throws IllegalArgumentException
	{
		if (!Utils.checkArguments(address, command))
		{
			throw new IllegalArgumentException("arguments can not be null or empty.");
		}
		final Status status = Status.getStatus(command);
		if(status == null)
		{
			return null;
		}
		return String.format(Locale.US, "%s%02x", address, status.value);
	}

	static AioPushState[] resolvePushStateDetail(String type, String data) throws AioPushException
	{
		if (type == null)
		{
			final AioPushException aioPushError = new AioPushException("argument type is null");
			aioPushError.fillInStackTrace();
			throw aioPushError;
		}
		if (type.length() <= 0)
		{
			final AioPushException aioPushError = new AioPushException("argument type is empty");
			aioPushError.fillInStackTrace();
			throw aioPushError;
		}
		if (data == null)
		{
			final AioPushException aioPushError = new AioPushException("argument data is null");
			aioPushError.fillInStackTrace();
			throw aioPushError;
		}
		if (data.length() < 8)
		{
			final AioPushException aioPushError = new AioPushException("argument data(" + data + ") format is invalid");
			aioPushError.fillInStackTrace();
			throw aioPushError;
		}
		
		String adr = null;
		String state = null;

		adr = data.substring(0, 6);
		state = data.substring(6, 8);
		
		// 1 - alarm
		char ch = state.charAt(0);
		// 0 - ok
		// 1 - battery
		// 2 - err
		char ch2 = state.charAt(1);
		// Only the error digit picks the base name; unlike in SIAU, an unrecognized digit gives
		// "?" instead of throwing.
		if (ch2 == '0') // has no err
		{
			state = "ok";
		}
		else if (ch2 == '1') // battery low
		{
			state = "battery";
		}
		else if (ch2 == '2') // timeout
		{
			state = "timeout";
		}
		else
		{
			state = "?";
		}
		
		// A status digit of '1' adds "_alarm" unless the base is "?", so "ABCDEF12" decodes to
		// "timeout_alarm"; any other status digit means no alarm.
		if(!state.equals("?") && ch == '1') // has alarm
			state += "_alarm"; // smoke
		
		AioPushState[] result = new AioPushState[1];
		final AioPushState pushState = new AioPushState(type, adr, data);
		if (state != null && state.length() > 0)
			pushState.addState("", state);
		result[0] = pushState;
		return result;
	}
}
