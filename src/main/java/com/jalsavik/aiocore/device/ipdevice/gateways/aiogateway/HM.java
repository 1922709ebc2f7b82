/*
 * Translates between HM command words and hex command strings, and decodes HM state strings into
 * readable values. buildCommand resolves a type name to a Device and a command word to a Command
 * whose device bitmask overlaps the device's value. It then formats the address, the command code
 * and an optional value byte as uppercase hex. The parseState overloads split colon-separated hex
 * state by device type into a map where "" holds the main value and letters hold extra readings;
 * the three-argument form picks one key from it. parseFHTState works the same way for six-field
 * strings, while parse and resolvePushState wrap raw data for the gateway.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway;

import com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway.push.AioPushException;
import com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway.push.AioPushState;
import com.jalsavik.aiocore.utils.Utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class HM {
	/**
	 * Reported as the sensortype in every map built by parse.
	 */
	public static final String DEFAULT_TYPE = "HM";

	/**
	 * Each constant carries its one-byte command code, its command word and a bitmask of Device
	 * values it applies to; words such as up, down and onTo repeat and are told apart only by that
	 * mask.
	 */
	public enum Command {
		On(0x01, "on", Device.Switch.value | Device.Dimmer.value),
		Off(0x02, "off", Device.Switch.value | Device.Dimmer.value),
		Toggle(0x03, "toggle", Device.Switch.value),
		ToggleTo(0x04, "toggleTo", Device.Dimmer.value),
		OnTo(0x05, "onTo", Device.Dimmer.value),
		Up(0x06, "up", Device.Blind.value),
		Down(0x07, "down", Device.Blind.value),
		MoveUp(0x08, "moveUp", Device.Blind.value),
		MoveDown(0x09, "moveDown", Device.Blind.value),
		MoveTo(0x0A, "moveTo", Device.Blind.value),
		Stop(0x0B, "stop", Device.Blind.value),
		Lock(0x0C, "lock", Device.Lock.value),
		Unlock(0x0D, "unlock", Device.Lock.value),
		Open(0x0E, "open", Device.Lock.value),
		Dim_up(0x0F, "up", Device.Dimmer.value),
		Dim_down(0x10, "down", Device.Dimmer.value),
		TempTo(0x11, "onTo", Device.Heater.value),
		TempUp(0x12, "up", Device.Heater.value),
		TempDown(0x13, "down", Device.Heater.value),
		UNKNOW(0xff, "unknow", Device.UNKNOW.value);

		public final int value;
		public final String name;
		public final int devices;

		Command(int value, String name, int devices) {
			this.value = value;
			this.name = name;
			this.devices = devices;
		}

		/**
		 * Linear scan by code; any code not listed yields the word of UNKNOW.
		 */
		public static String getCommandName(int value) {
			for (Command d : Command.values()) {
				if (value == d.value) {
					return d.name;
				}
			}
			return Command.UNKNOW.name;
		}

		/**
		 * Resolves a word to the first constant, in declaration order, whose mask shares a bit
		 * with device.value; for example Dimmer (0x02) with "up" skips Up (mask 0x04) and returns
		 * Dim_up (mask 0x02).
		 */
		public static Command getCommand(Device device, String name) {
			if (name == null || name.length() <= 0) {
				return Command.UNKNOW;
			}
			if (device == null || device == Device.UNKNOW) {
				return Command.UNKNOW;
			}
			for (Command d : Command.values()) {
				switch (d) {
				case ToggleTo:
				case OnTo:
				case MoveTo:
				case TempTo:
					// Parameterised commands match by case-sensitive prefix, so "onTo50" resolves
					// to OnTo for a Dimmer and the caller strips the prefix to get the number.
					if (name.startsWith(d.name) && ((device.value & d.devices) != 0)) {
						return d;
					}
					break;
				default:
					// All other words need a full match, ignoring case.
					if (name.equalsIgnoreCase(d.name) && ((device.value & d.devices) != 0)) {
						return d;
					}
					break;
				}

			}
			return Command.UNKNOW;
		}
	}

	/**
	 * Generic types use single-bit values that Command masks test against; entries named by four
	 * hex digits are found by that text through getDevice.
	 */
	public enum Device {
		Switch(0x01, "switch"),
		Dimmer(0x02, "dimmer"),
		Blind(0x04, "blind"),
		HM_LC_Sw1_FM(0x4, "0004"),
		HM_LC_Bl1_FM(0x5, "0005"),
		Hum(0x8, "hum"),
		HM_LC_Sw2_FM(0x9, "0009"),
		Temp(0x10, "temp"),
		HM_LC_Sw1_PI(0x11, "0011"),
		HM_LC_Dim1L_PI(0x13, "0013"),
		Heater(0x20, "heater"),
		HM_Sec_SC(0x2f, "002F"),
		HM_Sec_RHS(0x30, "0030"),
		HM_CC_TC(0x39, "0039"),
		HM_WDS10_TH_O(0x3d, "003D"),
		HM_WDS40_TH_I(0x3f, "003F"),
		Lock(0x40, "lock"),
		HM_WDS100_C6_O(0x40, "0040"),
		HM_Sec_SD(0x42, "0042"),
		HM_Sec_WDS(0x45, "0045"),
		Contact(0x80, "contact"),
		Window(0x100, "window"),
		UNKNOW(0x00, "unknow"),;

		public final int value;
		public final String name;

		Device(int value, String name) {
			this.value = value;
			this.name = name;
		}

		/**
		 * Case-insensitive match on the name string, first declared entry wins; null, empty or
		 * unmatched names give UNKNOW rather than null.
		 */
		public static Device getDevice(String name) {
			if (name == null || name.length() <= 0) {
				return Device.UNKNOW;
			}
			for (Device d : Device.values()) {
				if (name.equalsIgnoreCase(d.name)) {
					return d;
				}
			}
			return Device.UNKNOW;
		}
	}

	/**
	 * Returns null when the address is not 6 or 8 characters, the type is unknown, or the number
	 * in a parameterised command fails to parse; address must be non-null.
	 */
	public static final String buildCommand(String type, String address, String command) {
		String r = null;
		// Six-character addresses get two zero digits so both forms end up eight characters long.
		if (address.length() == 6) {
			address += "00";
		}
		if (address.length() != 8) {
			return null;
		}
		Device device = Device.getDevice(type);
		if (device == null || device == Device.UNKNOW) {
			return r;
		}
		Command cmd = Command.getCommand(device, command);
		switch (cmd) {
		case ToggleTo:
		case OnTo:
		case TempTo:
		case MoveTo:
			try {
				// Strips the command word and any percent sign, so "onTo50%" gives 50 and the
				// result is address + "05" + "32".
				int value = Integer.valueOf(command.replace(cmd.name, "").replace("%", ""));
				if (cmd == Command.TempTo) {
					// TempTo sends twice the requested value, so "onTo21" for a Heater becomes 42,
					// written as "2A".
					value *= 2;
				}
				// %S upper-cases the address, so "1a2b3c" becomes "1A2B3C00".
				r = String.format(Locale.US, "%S%02X%02X", address, cmd.value, value);
			} catch (NumberFormatException e) {
			}
			break;
		case On:
		case Off:
		case Toggle:
		case Up:
		case Down:
		case MoveUp:
		case MoveDown:
		case Stop:
		case Lock:
		case Unlock:
		case Open:
		case Dim_up:
		case Dim_down:
		case TempUp:
		case TempDown:
			// Plain commands carry only the code, for example a Blind "stop" gives address + "0B".
			r = String.format(Locale.US, "%S%02X", address, cmd.value);
			break;
		// Reached for UNKNOW, which lets a bare number act as a level; it is clamped to 0..100, so
		// "150%" is sent as 100 (0x64).
		default:
			try {
				int value = Integer.valueOf(command.replace("%", ""));
				if (value < 0) {
					value = 0;
				}
				if (value > 100) {
					value = 100;
				}
				// Blind types get the value as MoveTo, every other device as OnTo.
				if (device == Device.Blind || device == Device.HM_LC_Bl1_FM) {
					r = String.format(Locale.US, "%S%02X%02X", address, Command.MoveTo.value, value);
				} else {
					r = String.format(Locale.US, "%S%02X%02X", address, Command.OnTo.value, value);
				}
			} catch (NumberFormatException e) {
			}
			break;
		}

		return r;
	}

	/**
	 * Needs at least six characters; the whole string becomes the sensor id and the event fields
	 * stay empty.
	 */
	public static Map<String, String> parse(String data) {
		if (!Utils.checkArguments(data)) {
			return null;
		}
		try {
			if (data.length() < 6) {
				return null;
			}
			Map<String, String> result = new HashMap<String, String>();
			result.put("sensortype", DEFAULT_TYPE);
			result.put("sensor", data);
			result.put("sensorname", "Homatic");
			result.put("event", "");
			result.put("eventname", "");
			return result;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns a device status description.
	 * 
	 * @param type
	 *            the device type
	 * @param data
	 *            the state device identifier, the channel follows the last ':'
	 * @param state
	 *            the state information data
	 * @return the decoded status
	 */
	public static String parseState(String type, String data, String state) {
		if (type == null || type.length() <= 0 || state == null || state.length() <= 0) {
			return "?";
		}
		// Decodes every channel, then returns only the one named after the last ':' in data.
		Map<String, String> s = parseState(type, state);
		int idx = data.lastIndexOf(":");
		String ch = "";
		// With no ':' or a trailing ':', the channel is "", the main value.
		if (idx != -1 && idx < data.length() - 1) {
			ch = data.substring(idx + 1);
		}
		String ss = s.get(ch);
		if (ss == null) {
			ss = "?";
		}
		return ss;
	}

	/**
	 * Returns a device all status description.
	 * 
	 * @param type
	 *            the device type
	 * @param state
	 *            the state information data
	 * @return the decoded status
	 */
	public static Map<String, String> parseState(String type, String state) {
		// Picks a decoder by the exact length of state: 10, 43, or anything else.
		if (type == null || type.length() <= 0 || state == null || state.length() <= 0) {
			return Collections.emptyMap();
		}
		Map<String, String> result = new HashMap<String, String>(0);
		Device d = Device.getDevice(type);
		String batteryByte = null;
		try {
			// Expects "TTTT:HH:BB", a four-digit temperature, humidity and the battery byte.
			if (state.length() == 10) {
				switch (d) {
				case HM_WDS10_TH_O:
				case HM_WDS40_TH_I:
					String[] parts = state.split(":");
					if (parts.length == 3 && parts[0].length() == 4 && parts[1].length() == 2) {
						batteryByte = parts[2];
						int t = Integer.valueOf(parts[0], 16);
						int h = Integer.valueOf(parts[1], 16);
						short vv;
						// sign-extend the 12-bit temperature value
						if (t > 0x800) {
							// Example: "0FF6" is 4086, above 0x800, so it becomes 0xFFF6, the
							// short -10, shown as "-1.0"; "00D7" stays 215, shown as "21.5".
							t = ((short) t) | 0xf000;
							vv = (short) t;
						} else {
							vv = (short) t;
						}

						result.put("", String.format(Locale.US, "%.1f", ((float) vv) / 10));
						result.put("T", String.format(Locale.US, "%.1f", ((float) vv) / 10));
						result.put("H", String.format(Locale.US, "%d", h));
					}
					break;
				default:
					break;
				}
			} else if (state.length() == 43) {
				switch (d) {
				case HM_WDS100_C6_O:
					String[] parts = state.split(":");
					if (parts.length == 12) {
						batteryByte = parts[11];
						int v = 0;
						int idx = 0;
						idx = 0;
						v = Integer.parseInt(parts[idx], 16);
						short vv;
						// sign-extend the 12-bit temperature value
						if (v > 0x800) {
							v = ((short) v) | 0xf000;
							vv = (short) v;
						} else {
							vv = (short) v;
						}
						result.put("", String.format(Locale.US, "%.1f", ((float) vv) / 10));
						result.put("T", String.format(Locale.US, "%.1f", ((float) vv) / 10));

						idx = 2;
						v = Integer.parseInt(parts[idx], 16);
						result.put("V", String.format(Locale.US, "%.1f", ((float) v) / 10));
						idx = 1;
						v = Integer.parseInt(parts[idx], 16);
						result.put("H", String.format(Locale.US, "%d", v));
						idx = 8;
						v = Integer.parseInt(parts[idx], 16);
						result.put("S", String.format(Locale.US, "%d", v));
						idx = 9;
						v = Integer.parseInt(parts[idx], 16);
						result.put("B", String.format(Locale.US, "%d", v));
						idx = 3;
						v = Integer.parseInt(parts[idx], 16);
						// Field 3 is scaled by 5.5 and truncated, so 0x0A gives 55.
						result.put("D", String.format(Locale.US, "%d", (int) (((float) v) * 5.5)));
						idx = 4;
						v = Integer.parseInt(parts[idx], 16);
						String r = null;
						// Field 4 is mapped to one of eight compass labels, each 45 wide and
						// centred on multiples of 45; 90 falls in 68..112 and gives "O".
						if (v < 23) {
							r = "N";
						} else if (v < 68) {
							r = "NO";
						} else if (v < 113) {
							r = "O";
						} else if (v < 158) {
							r = "SO";
						} else if (v < 203) {
							r = "S";
						} else if (v < 248) {
							r = "SW";
						} else if (v < 293) {
							r = "W";
						} else if (v < 338) {
							r = "NW";
						} else {
							r = "N";
						}
						result.put("WD", r);
						idx = 5;
						v = Integer.parseInt(parts[idx], 16);
						// Rain fields are scaled by 0.295, so 0x64 (100) gives "29.5".
						result.put("RA", String.format(Locale.US, "%.1f", ((float) v) * 295f / 1000f));
						idx = 6;
						v = Integer.parseInt(parts[idx], 16);
						result.put("RT", String.format(Locale.US, "%.1f", ((float) v) * 295f / 1000f));
						idx = 7;
						v = Integer.parseInt(parts[idx], 16);
						result.put("RY", String.format(Locale.US, "%.1f", ((float) v) * 295f / 1000f));
						idx = 10;
						v = Integer.parseInt(parts[idx], 16);
						if (v == 1) {
							r = "on";
						} else {
							r = "off";
						}
						result.put("R", r);
					}
					break;
				default:
					break;
				}
			} else {
				// Other lengths hold one hex value in the first field and an optional battery byte
				// in the second.
				String[] parts = state.split(":");
				if (parts[0].length() >= 2) {
					int v = 0;
					try {
						v = Integer.parseInt(parts[0], 16);
					} catch (NumberFormatException e) {
						// Returns at once, so the battery check below is skipped for this case.
						result.put("", "?");
						return result;
					}

					switch (d) {
					case Switch:
						if (v == 0) {
							result.put("", "off");
						} else {
							// Only 200 or 201 count as on; other nonzero values leave no "" entry.
							if (v / 2 == 100) {
								result.put("", "on");
							}
						}
						break;
					case Dimmer:
					case Blind:
					case Hum:
					case HM_LC_Bl1_FM:
					case HM_LC_Dim1L_PI:
						// Half the raw value, so "C8" (200) gives "100".
						int p = v / 2;
						result.put("", String.valueOf(p));
						break;
					case Temp:
					case Heater:
					case HM_CC_TC:
						// Raw value minus 120, halved: 0xA2 (162) gives 21.0.
						float t = (((float) v) - 120.0f) / 2.0f;
						result.put("", String.valueOf(t));
						break;
					case Lock:
						if (v == 0) {
							result.put("", "unlocked");
						} else if (v == 1) {
							result.put("", "locked");
						}
						break;
					case Contact:
					case HM_Sec_SC:
						if (v == 0) {
							result.put("", "closed");
						} else if (v == 200) {
							result.put("", "open");
						}
						break;
					case Window:
					case HM_Sec_RHS:
						if (v == 0) {
							result.put("", "closed");
						} else if (v == 200) {
							result.put("", "open");
						} else if (v == 100) {
							result.put("", "tilted");
						}
						break;
					case HM_Sec_WDS:
						if (v == 0) {
							result.put("", "dry");
						} else if (v == 100) {
							result.put("", "wet");
						} else if (v == 200) {
							result.put("", "water");
						}
						break;
					default:
						if (v == 200) {
							result.put("", "on");
						} else if (v == 0) {
							result.put("", "off");
						}
						break;
					}
				}
				// A first field shorter than two characters sets no value, but the battery byte is
				// still read.
				if (parts.length >= 2) {
					batteryByte = parts[1];
				}
			}
			// "FE" in the last message byte marks a low battery
			if (batteryByte != null && batteryByte.equalsIgnoreCase("FE")) {
				String tmp = result.get("");
				result.put("", tmp + "_low");
			}
		} catch (NumberFormatException e) {
			// Entries already written stay in the map; only "" is replaced by "?".
			result.put("", "?");
		}
		return result;
	}

	/**
	 * Returns a fhtState status description.
	 * 
	 * @param channle
	 *            the state channel
	 * @param state
	 *            the state information data
	 * @return the decoded status
	 */
	public static String parseFHTState(String channle, String state) {
		if (channle == null || channle.length() <= 0 || state == null || state.length() <= 0) {
			return "?";
		}
		// Keys are T, C, H and V as built by the one-argument overload; any other channel gives
		// "?".
		Map<String, String> s = parseFHTState(state);
		String ss = s.get(channle);
		if (ss == null) {
			ss = "?";
		}
		return ss;
	}

	/**
	 * Expects six fields with the set and current temperatures in fields 2 and 3 (tenths),
	 * humidity in 4 and valve in 5; each field falls back to "?" alone, and the map always has all
	 * four keys. state must be non-null.
	 */
	public static Map<String, String> parseFHTState(String state) {
		String temp = "?";
		String currentTemp = "?";
		String hum = "?";
		String valve = "?";

		String[] parts = state.split(":");
		if (parts.length == 6) {
			try {
				int t = Integer.parseInt(parts[2], 16);
				// Example: "D7" is 215, giving "21.5".
				temp = String.valueOf(((float) t) / 10);
			} catch (NumberFormatException e) {
			}
			try {
				int ct = Integer.parseInt(parts[3], 16);
				currentTemp = String.valueOf(((float) ct) / 10);
			} catch (NumberFormatException e) {
			}
			try {
				int h = Integer.parseInt(parts[4], 16);
				hum = String.valueOf(h);
			} catch (NumberFormatException e) {
			}
			try {
				int v = Integer.parseInt(parts[5], 16);
				valve = String.valueOf(v);
			} catch (NumberFormatException e) {
			}
			Map<String, String> result = new HashMap<String, String>(4);
			result.put("T", temp);
			result.put("C", currentTemp);
			result.put("H", hum);
			result.put("V", valve);
			return result;
		}
		Map<String, String> result = new HashMap<String, String>(4);
		result.put("T", "?");
		result.put("C", "?");
		result.put("H", "?");
		result.put("V", "?");
		return result;
	}

	/**
	 * The last two characters become the state under key "" and the rest the address, so
	 * "1A2B3C00C8" gives address "1A2B3C00" and state "C8".
	 */
	public static AioPushState[] resolvePushState(String data) throws AioPushException {
		if (data == null) {
			AioPushException e = new AioPushException("argument data is null");
			e.fillInStackTrace();
			throw e;
		}
		if (data.length() < 3) {
			AioPushException e = new AioPushException("argument data(" + data + ") format is invalid");
			e.fillInStackTrace();
			throw e;
		}
		String adr = data.substring(0, data.length() - 2);
		String state = data.substring(data.length() - 2);
		if (state != null) {
			AioPushState[] r = new AioPushState[1];
			AioPushState s = new AioPushState("HM", adr, data);
			s.addState("", state);
			r[0] = s;
			return r;
		}
		AioPushException e = new AioPushException("argument data(" + data + ") format is not supported");
		e.fillInStackTrace();
		throw e;
	}
}
