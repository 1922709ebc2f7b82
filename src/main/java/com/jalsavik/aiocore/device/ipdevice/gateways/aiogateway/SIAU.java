/*
 * Encodes commands for, and decodes push strings from, a window sensor and its variants.
 * resolvePushState routes on a three-character code to SIAUG, SIAUR or SIAUD, and otherwise calls
 * resolvePushStateDetail, which SIAUR and SIAUD also reuse. buildData packs a Status and an Error
 * into the same byte that the decoder reads, so "tilted_low" encodes to "11" and decodes back to
 * "tilted_low". parse yields only fixed sensor metadata and the six-character address.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway;

import com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway.push.AioPushException;
import com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway.push.AioPushState;
import com.jalsavik.aiocore.utils.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Window sensor: the high nibble of the state byte is the window status,
 * the low nibble the error.
 */
public class SIAU
{
	private final static String	DEFAULT_TYPE	= "SIAU";
	
	public enum Status
	{
		Open((byte) 0x00, "open"),
		Tilted((byte) 0x10, "tilted"),
		Closed((byte) 0x20,"closed"),
		Any((byte) 0xF0, "all"),
		;
		
		public final byte							value;
		public final String							name;
		
		private Status(byte value, String name)
		{
			this.value = value;
			this.name = name;
		}
		
		/**
		 * Returns the name of the constant whose byte equals value exactly, or null; combined
		 * bytes such as 0x11 match nothing.
		 */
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
		
		/**
		 * Case-insensitive reverse lookup that returns -1 when no name matches. -1 never collides
		 * with a constant, because Any is 0xF0, which is -16 as a byte. A null name throws
		 * NullPointerException.
		 */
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
	}
	
	/**
	 * No_Error has the empty name, matching the decoder, which adds no suffix when the error digit
	 * is 0.
	 */
	public enum Error
	{
		No_Error((byte) 0x00, ""),
		Battery_Low((byte) 0x01, "low"),
		Timeout((byte) 0x02, "err"),
		Any((byte) 0x0F, "all"),
		;
		
		public final byte							value;
		public final String							name;
		
		private Error(byte value, String name)
		{
			this.value = value;
			this.name = name;
		}
		
		public static String getCommandName(byte value)
		{
			for (Error d : values())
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
			for (Error d : values())
			{
				if (name.equalsIgnoreCase(d.name))
				{
					return d.value;
				}
			}
			return -1;
		}
	}

	/**
	 * Builds a metadata map rather than decoding a state: the event fields are always empty and
	 * the sensor key holds the first six characters. Returns null when Utils.checkArguments
	 * rejects the command, when the command is shorter than six characters, or on any exception.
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
			result.put("sensorname", "Fenster");
			result.put("event", "");
			result.put("eventname", "");

			return result;
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	public static String buildData(String address, String command) throws IllegalArgumentException
	{
		if (!Utils.checkArguments(address, command))
		{
			throw new IllegalArgumentException("arguments can not be null or empty.");
		}
		// A command is either "status" or "status_error". For example, "closed" becomes the
		// address plus "20", and "tilted_low" becomes 0x10|0x01, the address plus "11". More than
		// two parts, or any unknown name, gives null.
		final String[] parts = command.split("_");
		if (parts.length == 1)
		{
			final byte status = Status.getCommandValue(command);
			if (status == -1)
			{
				return null;
			}
			final byte err = Error.No_Error.value;
			final byte cmd = (byte) (status | err);
			return String.format(Locale.US, "%s%02x", address, cmd);
		}
		if (parts.length == 2)
		{
			final byte status = Status.getCommandValue(parts[0]);
			if (status == -1)
			{
				return null;
			}
			final byte err = Error.getCommandValue(parts[1]);
			if (err == -1)
			{
				return null;
			}
			final byte cmd = (byte) (status | err);
			return String.format(Locale.US, "%s%02x", address, cmd);
		}

		return null;
	}
	
	public static AioPushState[] resolvePushState(String data) throws AioPushException
	{
		if (data == null)
		{
			final AioPushException aioPushError = new AioPushException("argument data is null");
			aioPushError.fillInStackTrace();
			throw aioPushError;
		}
		if (data.length() <= 0)
		{
			final AioPushException aioPushError = new AioPushException("argument data is empty");
			aioPushError.fillInStackTrace();
			throw aioPushError;
		}
		// Routing needs at least 12 characters, and characters 9 to 11 select the variant; shorter
		// data or any other code falls through to window decoding with type SIAU.
		if(data.length() >= 12)
		{
			final String code = data.substring(9, 12);
			if (code.equalsIgnoreCase("111"))
			{
				return SIAUG.resolvePushStateDetail("SIAUG", data);
			}
			if (code.equalsIgnoreCase("222"))
			{
				return SIAUR.resolvePushStateDetail("SIAUR", data);
			}
			if (code.equalsIgnoreCase("333"))
			{
				return SIAUD.resolvePushStateDetail("SIAUD", data);
			}
		}
		
		return resolvePushStateDetail(DEFAULT_TYPE, data);
	}
	
	/**
	 * Shared decoder that takes the type to report; it is used here and by SIAUR and SIAUD. At
	 * least eight characters are required: the first six are the address, and characters 6 and 7
	 * are the status digit and the error digit.
	 */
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
		
		// 0 - open
		// 1 - tilted
		// 2 - closed
		char ch = state.charAt(0);
		// 0 - ok
		// 1 - battery
		// 2 - err
		char ch2 = state.charAt(1);
		// The error digit chooses the suffix and the status digit chooses the base name, so
		// "ABCDEF21" yields "closed_low". An unknown status digit gives "?" with the same suffix,
		// but an error digit other than 0, 1 or 2 throws.
		if (ch2 == '0') // has no err
		{
			if (ch == '0') // open
			{
				state = "open";
			}
			else if (ch == '1') // tilted
			{
				state = "tilted";
			}
			else if (ch == '2') // closed
			{
				state = "closed";
			}
			else 
			{
				state = "?";
			}
		}
		else if (ch2 == '1') // battery low
		{
			if (ch == '0') // open
			{
				state = "open_low";
			}
			else if (ch == '1') // tilted
			{
				state = "tilted_low";
			}
			else if (ch == '2') // closed
			{
				state = "closed_low";
			}
			else 
			{
				state = "?_low";
			}
		}
		else if (ch2 == '2') // timeout
		{
			if (ch == '0') // open
			{
				state = "open_err";
			}
			else if (ch == '1') // tilted
			{
				state = "tilted_err";
			}
			else if (ch == '2') // closed
			{
				state = "closed_err";
			}
			else 
			{
				state = "?_err";
			}
		}
		else
		{
			final AioPushException aioPushError = new AioPushException("argument data(" + data + ") format is invalid");
			aioPushError.fillInStackTrace();
			throw aioPushError;
		}
		
		// The state is stored under the empty key, and the result is a single-element array.
		AioPushState[] result = new AioPushState[1];
		final AioPushState pushState = new AioPushState(type, adr, data);
		if (state != null && state.length() > 0)
			pushState.addState("", state);
		result[0] = pushState;
		return result;
	}
}
