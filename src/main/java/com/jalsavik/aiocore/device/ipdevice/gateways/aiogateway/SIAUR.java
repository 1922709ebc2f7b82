/*
 * Encodes commands for a variant that SIAU routes here when characters 9 to 11 read "222", using
 * the same Status byte table and buildData format as SIAUG. Decoding is delegated to SIAU's window
 * decoder, so push states come out as open, tilted or closed names with "_low" or "_err" suffixes
 * rather than this enum's names.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway;

import com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway.push.AioPushException;
import com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway.push.AioPushState;
import com.jalsavik.aiocore.utils.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SIAUR
{
	public final static String			DEFAULT_TYPE	= "SIAUR";
	
	/**
	 * Same bytes and names as SIAUG.Status: the alarm flag is in the high nibble and the ok,
	 * battery or timeout code is in the low nibble.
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


	/**
	 * Returns only fixed metadata and the six-character address, or null for rejected or shorter
	 * input.
	 */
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
			result.put("sensorname", "Fensterbruchsensor");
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
	 * Appends the byte of the matching constant as two lowercase hex digits, so "ok_alarm" gives
	 * the address plus "10"; an unknown command gives null.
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

	/**
	 * The type argument is ignored, and SIAUR is always reported.
	 */
	static AioPushState[] resolvePushStateDetail(String type, String data) throws AioPushException
	{
		return SIAU.resolvePushStateDetail(DEFAULT_TYPE, data);
	}
}
