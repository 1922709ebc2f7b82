/*
 * Maps Insta command words to four-digit hex codes and back, and wraps raw data into a sensor map
 * keyed by its first twelve characters.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway;

import com.jalsavik.aiocore.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class IA {
	/**
	 * Some codes are shared (On and Up, Off and Down, Scene and DoScene), so looking up a code
	 * returns the first declared word.
	 */
	public enum Command {
		On("0202", "on"),
		Off("0102", "off"),
		Up("0202", "up"),
		Down("0102", "down"),
		DimUp("0201", "dimUp"),
		DimDown("0101", "dimDown"),
		MoveUp("0203", "moveUp"),
		MoveDown("0103", "moveDown"),
		Scene("0302", "scene"),
		DoScene("0302", "doScene"),
		Stop("0003", "stop"),
		UNKNOW("", "Unknow");

		public final String value;
		public final String name;

		Command(String value, String name) {
			this.value = value;
			this.name = name;
		}

		/**
		 * "0202" gives "on", never "up"; value must be non-null.
		 */
		public static String getCommandName(String value) {
			for (Command d : Command.values()) {
				if (value.equalsIgnoreCase(d.value)) {
					return d.name;
				}
			}
			return Command.UNKNOW.name;
		}

		/**
		 * Case-insensitive lookup by word; unmatched words give the value of UNKNOW.
		 */
		public static String getCommandValue(String name) {
			for (Command d : Command.values()) {
				if (name.equalsIgnoreCase(d.name)) {
					return d.value;
				}
			}
			return Command.UNKNOW.value;
		}
	}

	/**
	 * Input shorter than twelve characters gives null; longer input is cut to twelve for the
	 * sensor id.
	 */
	public static Map<String, String> parse(String command) {
		if (!Utils.checkArguments(command)) {
			return null;
		}
		try {
			if (command.length() < 12) {
				return null;
			}
			Map<String, String> result = new HashMap<String, String>();
			result.put("sensortype", "IA");
			result.put("sensor", command.substring(0, 12));
			result.put("sensorname", "Insta");
			result.put("event", "");
			result.put("eventname", "");
			return result;
		} catch (Exception e) {
			return null;
		}
	}
}
