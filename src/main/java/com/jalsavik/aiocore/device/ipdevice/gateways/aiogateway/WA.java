/*
 * Builds WA command strings. buildData parses a hex address, clears the command bits, adds the
 * value of a named Command and appends that command's two-character type.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway;

import com.jalsavik.aiocore.utils.Utils;

import java.util.Locale;

public class WA
{
	/**
	 * Each constant pairs a 32-bit value with a type suffix. Up and MoveUp, and Down and MoveDown,
	 * share values and differ only in type, so getCommandName returns the first of each pair.
	 * Every lookup falls back to UNKNOW.
	 */
	public enum Command
	{
		Up(0x741C0000, "00", "up"),
		Down(0x74180000, "00", "down"),
		Stop(0x34040000, "00", "stop"),
		MoveUp(0x741C0000, "01", "moveUp"),
		MoveDown(0x74180000, "01", "moveDown"),
		A(0x74040000, "00", "A"),
		B(0x74000000, "00", "B"),
		C(0x74140000, "00", "C"),
		UNKNOW(0x00, "00", "Unknow"),
		;
		
		public final String							name;
		public final int							value;
		public final String							type;
		
		private Command(int value, String type, String name)
		{
			this.value = value;
			this.name = name;
			this.type = type;
		}
		
		public static String getCommandName(int value)
		{
			for (Command d : values())
			{
				if (value == d.value)
				{
					return d.name;
				}
			}
			return UNKNOW.name;
		}
		
		public static int getCommandValue(String name)
		{
			for (Command d : values())
			{
				if (name.equalsIgnoreCase(d.name))
				{
					return d.value;
				}
			}
			return UNKNOW.value;
		}
		
		public static String getCommandType(String name)
		{
			for (Command d : values())
			{
				if (name.equalsIgnoreCase(d.name))
				{
					return d.type;
				}
			}
			return UNKNOW.type;
		}
		
		public static Command getCommand(String name)
		{
			for (Command d : values())
			{
				if (name.equalsIgnoreCase(d.name))
				{
					return d;
				}
			}
			return UNKNOW;
		}
	};
	
	public static String buildData(String addr, String command) throws IllegalArgumentException, NumberFormatException
	{
		if (!Utils.checkArguments(addr, command))
		{
			throw new IllegalArgumentException("arguments can not be null or empty.");
		}
		
		// A non-hex address, or one beyond int range, throws NumberFormatException, as declared.
		int address = Integer.valueOf(addr, 16);
		// clear the command bits before adding the command value
		address &= 0xE3FFFF;
		final Command c = Command.getCommand(command);
		if(c == Command.UNKNOW) 
		{
			throw new IllegalArgumentException("arguments command " + command + " is inknow");			
		}
		address += c.value;
		String type = c.type;
		return String.format(Locale.US, "%08X%s", address, type);
	}
}
