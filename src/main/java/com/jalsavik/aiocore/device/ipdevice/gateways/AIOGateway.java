/*
 * Builds gateway HTTP GET URLs for many device types, sends them, and turns the gateway's state
 * listings into per-device values. sendCommand picks a builder by device.type, appends XC_PASS
 * when a password is set, sends one synchronous GET and copies predicted states from
 * command_state_buffer into its result event. getStates reads each IN address with its own
 * inGetState request, then fetches one GetStates listing that handleStateResponse matches against
 * the other requested entries by type and address. registElement sends AddSensor, SetVar or
 * similar URLs and succeeds only on a {XC_SUC} reply. Its synchronized public methods share the
 * instance lock, so the buffer serves one command at a time.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways;

import com.jalsavik.aiocore.Command;
import com.jalsavik.aiocore.ExecuteCommandResultEvent;
import com.jalsavik.aiocore.UpdateStatesResultEvent;
import com.jalsavik.aiocore.device.Device;
import com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway.DY;
import com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway.EO;
import com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway.ER;
import com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway.FIW55;
import com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway.HE;
import com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway.HM;
import com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway.KOPP;
import com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway.MC;
import com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway.PE;
import com.jalsavik.aiocore.logger.LoggerFactory;
import com.jalsavik.aiocore.transmission.http.HttpClient;
import com.jalsavik.aiocore.transmission.http.HttpClientFactory;
import com.jalsavik.aiocore.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Reads ipAddress, port, user, password, logger and sendHttpSynRequest as inherited members; the
 * send* and regist* builders below return a URL string or null and, apart from the IN up/down
 * step, do not contact the gateway themselves.
 */
public class AIOGateway extends Gateway implements StateDevice {

	/**
	 * Predicted states keyed as "<location>.<device>:state"; sendCommand clears it before dispatch
	 * and, after a successful request, copies every entry into the event, so one command's
	 * predictions are not reported for the next. Only the ER builder writes to it.
	 */
	private Map<String, String> command_state_buffer = new HashMap<String, String>();

	/**
	 * Either factory may be null, leaving httpClient and logger unassigned here; that is why each
	 * logger use in this class is guarded by a null check.
	 */
	public AIOGateway(HttpClientFactory httpFactory, LoggerFactory loggerFactory) {
		if (httpFactory != null) {
			this.httpClient = httpFactory.getHttpClient(HttpClientFactory.HttpClientType.DEFAULT);
		}
		if (loggerFactory != null) {

			logger = loggerFactory.getLogger(LoggerFactory.LoggerType.DEFAULT, AIOGateway.class);
		}
	}

	/**
	 * Builds the Send2 URL for a raw code. An address "RF:x" or "IR:x" (prefix in any case) adds
	 * both radio parameters, the other one set to "00"; e.g. address "ir:07" with code "C1" gives
	 * ".../command?code=C1&XC_FNC=Send2&ir=07&rf=00". A null or empty address, one without a
	 * colon, or any other prefix gives the bare Send2 URL. device itself must not be null.
	 */
	protected String sendCode(String code, Device device) {
		String url;
		String address = device.address;

		if (address != null && !address.equals("") && address.contains(":")) {
			String[] tmp = address.split(":");
			// split drops trailing empty strings, so "IR:" yields a single element and takes the
			// bare-URL path here.
			if (tmp.length < 2) {
				url = String.format(Locale.US, "http://%s:%s/command?code=%s&XC_FNC=Send2", ipAddress, port, code);
				return url;
			}

			String playload;
			if (tmp[0].toUpperCase().equals("RF")) {
				playload = "&ir=00&rf=" + tmp[1];
			} else if (tmp[0].toUpperCase().equals("IR")) {
				playload = "&ir=" + tmp[1] + "&rf=00";
			} else {
				url = String.format(Locale.US, "http://%s:%s/command?code=%s&XC_FNC=Send2", ipAddress, port, code);
				return url;
			}

			url = String.format(Locale.US, "http://%s:%s/command?code=%s&XC_FNC=Send2%s", ipAddress, port, code, playload);
			return url;
		} else {
			url = String.format(Locale.US, "http://%s:%s/command?code=%s&XC_FNC=Send2", ipAddress, port, code);
			return url;
		}
	}

	/**
	 * Only "reset", in any case, produces a URL; data and address do not enter it. Every other
	 * command returns null, which sendCommand reports as a failed command.
	 */
	protected String sendSIAUG(String command, String data, String address) {
		String url;
		if (command == null || command.equals("")) {
			return null;
		}

		if (command.equalsIgnoreCase("reset")) {
			url = String.format(Locale.US, "http://%s:%s/command?XC_FNC=SIAUGreset", ipAddress, port);
			return url;
		}

		return null;
	}

	/**
	 * The MC payload comes entirely from MC.buildData(address, command); a null payload, like an
	 * empty command or address, makes the method return null and the command fail.
	 */
	protected String sendMultiComfor(String command, String address) {
		if (command == null || command.equals("")) {
			return null;
		}

		if (address == null || address.equals("")) {
			return null;
		}

		String url = null;

		String data = MC.buildData(address, command);

		if (data == null) {
			return null;
		}

		url = String.format("http://%s:%s/command?XC_FNC=SendSC&type=MC&data=%s", ipAddress, port, data);

		return url;
	}

	/**
	 * Maps the ML command to a data field, checked in this order: the three keywords, anything
	 * starting with "P" (taken from the Command's own code), strings of up to three characters
	 * read as decimal and written as uppercase hex, "dimTo" percentages, and finally the command
	 * verbatim. E.g. "5" gives "05", "100" gives "64", "300" gives "12C", and "dimTo50%" gives
	 * "32". A short non-numeric command such as "up" makes parseInt throw NumberFormatException
	 * out of this method.
	 */
	protected String sendJalsavikLED(String command, String address, Command command_original) {
		if (command == null || command.equals("")) {
			return null;
		}

		if (address == null || address.equals("")) {
			return null;
		}

		String cmd = null;
		if (command.equalsIgnoreCase("off")) {
			cmd = "80";
		} else if (command.equalsIgnoreCase("pause")) {
			cmd = "81";
		} else if (command.equalsIgnoreCase("on")) {
			cmd = "82";
		} else if (command.startsWith("P")) {
			cmd = command_original.getCode();
		} else if (command.length() <= 3) {
			cmd = String.format(Locale.US, "%02X", Integer.parseInt(command));
		} else if (command.startsWith("dimTo")) {
			command = command.replaceAll("dimTo", "").replaceAll("%", "");
			cmd = String.format(Locale.US, "%02X", Integer.parseInt(command));
		} else {
			cmd = command;
		}

		// Only the "P" branch can leave cmd null, when the Command carries no code; that case
		// returns null instead of a URL.
		if (cmd != null) {
			String url = String.format(Locale.US, "http://%s:%s/command?XC_FNC=SendSC&type=ML&data=%s&adr=%s", ipAddress, port, cmd, address);
			return url;
		} else {
			return null;
		}
	}

	/**
	 * Builds the L2 data field in one of two layouts chosen by address length. A three-character
	 * address is followed by a three-character code from the keyword table or from the hue lookup
	 * below; any other address is read as hex and merged with a numeric command into eight hex
	 * digits. c.updateStatesAfterCommand is set only when a URL is returned, true just for
	 * six-digit colour input. c must be non-null.
	 */
	protected String sendLED2(Command c, String command, String address) {
		int cmd = 0;

		String url;
		if (command == null || command.equals("")) {
			return null;
		}

		if (address == null || address.equals("")) {
			return null;
		}

		boolean rgbCommand = false;
		String data = null;

		if (address.length() == 3) {
			address = address.substring(0, 3);

			String cmdStr = null;

			if (command.equalsIgnoreCase("power")) {
				cmdStr = "fff";
			} else if (command.equalsIgnoreCase("poweron")) {
				cmdStr = "fff";
			} else if (command.equalsIgnoreCase("poweroff")) {
				cmdStr = "fff";
			} else if (command.equalsIgnoreCase("left")) {
				cmdStr = "ff3";
			} else if (command.equalsIgnoreCase("left_hold")) {
				cmdStr = "ff3";
			} else if (command.equalsIgnoreCase("right")) {
				cmdStr = "fc3";
			} else if (command.equalsIgnoreCase("up")) {
				cmdStr = "fcc";
			} else if (command.equalsIgnoreCase("down")) {
				cmdStr = "ff0";
			} else if (command.equalsIgnoreCase("red")) {
				cmdStr = "33f";
			} else if (command.equalsIgnoreCase("purple")) {
				cmdStr = "30f";
			} else if (command.equalsIgnoreCase("blue")) {
				cmdStr = "03f";
			} else if (command.equalsIgnoreCase("cyan")) {
				cmdStr = "000";
			} else if (command.equalsIgnoreCase("green")) {
				cmdStr = "f03";
			} else if (command.equalsIgnoreCase("yellow")) {
				cmdStr = "c33";
			} else if (command.equalsIgnoreCase("orange")) {
				cmdStr = "c03";
			} else if (command.equalsIgnoreCase("white")) {
				cmdStr = "fc3";
			} else if (command.equalsIgnoreCase("auto")) {
				cmdStr = "ff3";
			} else

			if (command.length() == 6) {
				// Six characters are read as hex pairs RR, GG and BB; a non-hex pair throws
				// NumberFormatException, which this method does not catch.
				int t = Integer.parseInt(command.substring(0, 2), 16);
				int iR = t;
				if (iR > 255) {
					iR = 255;
				}

				t = Integer.parseInt(command.substring(2, 4), 16);
				int iG = t;
				if (iG > 255) {
					iG = 255;
				}

				t = Integer.parseInt(command.substring(4, 6), 16);
				int iB = t;
				if (iB > 255) {
					iB = 255;
				}

				float deg = 0.0f;

				// Channels are scaled to 0..1 so the hue formula below works on fractions; the
				// smallest and largest channels decide which sector anchors the hue.
				float r = iR / 255.0f;
				float g = iG / 255.0f;
				float b = iB / 255.0f;
				float minRGB = (Math.min(r, Math.min(g, b)));
				float maxRGB = (Math.max(r, Math.max(g, b)));

				// hue in degrees, shifted by 180
				if (minRGB != maxRGB) {
					// The smallest channel selects the sector: red smallest gives h=3 and d=g-b,
					// blue smallest h=1 and d=r-g, otherwise h=5 and d=b-r. Pure red FF0000 has
					// blue as smallest (r is tested first, then b), so d=1, h=1 and deg = 60*(1-1)
					// - 180 = -180, wrapped to 180. Pure blue 0000FF gives 60*(3+1) - 180 = 60.
					float d = (r == minRGB) ? (g - b) : ((b == minRGB) ? (r - g) : (b - r));
					float h = (r == minRGB) ? 3 : ((b == minRGB) ? 1 : 5);
					deg = 60 * (h - d / (maxRGB - minRGB)) - 180;
					if (deg < 0) {
						deg += 360;
					}
				}

				// Lookup table read by position only; the hue is scaled onto it below.
				String[] cs = new String[] { "000", "003", "00c", "00f", "030",
						"033", "03c", "03f", "0c0", "0c3", "0cc", "0cf", "0f0",
						"0f3", "0fc", "0ff", "300", "303", "30c", "30f", "330",
						"333", "33c", "33f", "3c0", "3c3", "3cc", "3cf", "3f0",
						"3f3", "3fc", "3ff", "c00", "c03", "c0c", "c0f", "c30",
						"c33", "c3c", "c3f", "cc0", "cc3", "ccc", "ccf", "cf0",
						"cf3", "cfc", "cff", "f00", "f03", "f0c", "f0f", "f30",
						"f33", "f3c", "f3f", "fc0" };

				// The hue is scaled to 56 steps and floored: 180 degrees gives index 28, 60
				// degrees gives 9.33 and so cs[9], and grey input, where the smallest channel
				// equals the largest, keeps deg at 0 and picks cs[0].
				float index = deg / 360 * 56;
				cmdStr = cs[(int) Math.floor(index)];

				rgbCommand = true;
			}

			// A command that matches no keyword and is not six characters long leaves cmdStr null,
			// so data stays null and the method returns null below.
			if (cmdStr != null) {
				data = address + cmdStr;
			}
		} else {
			// In the long-address layout each keyword becomes a number added into the low bits of
			// the address word at the end; an unknown command that is not six characters keeps cmd
			// at 0 and still produces a URL.
			if (command.equalsIgnoreCase("power")) {
				cmd = 2;
			} else if (command.equalsIgnoreCase("powerOn")) {
				cmd = 1;
			} else if (command.equalsIgnoreCase("powerOff")) {
				cmd = 2;
			} else if (command.equalsIgnoreCase("left")) {
				cmd = 5;
			} else if (command.equalsIgnoreCase("left_hold")) {
				cmd = 7;
			} else if (command.equalsIgnoreCase("right")) {
				cmd = 6;
			} else if (command.equalsIgnoreCase("up")) {
				cmd = 3;
			} else if (command.equalsIgnoreCase("down")) {
				cmd = 4;
			} else if (command.equalsIgnoreCase("red")) {
				cmd = 408;
			} else if (command.equalsIgnoreCase("purple")) {
				cmd = 40;
			} else if (command.equalsIgnoreCase("blue")) {
				cmd = 80;
			} else if (command.equalsIgnoreCase("cyan")) {
				cmd = 152;
			} else if (command.equalsIgnoreCase("green")) {
				cmd = 240;
			} else if (command.equalsIgnoreCase("yellow")) {
				cmd = 336;
			} else if (command.equalsIgnoreCase("white")) {
				cmd = 6;
			} else if (command.equalsIgnoreCase("orange")) {
				cmd = 368;
			} else if (command.equalsIgnoreCase("auto")) {
				cmd = 7;
			} else

			if (command.length() == 6) {
				int t = Integer.parseInt(command.substring(0, 2), 16);
				int iR = t;
				if (iR > 255) {
					iR = 255;
				}

				t = Integer.parseInt(command.substring(2, 4), 16);
				int iG = t;
				if (iG > 255) {
					iG = 255;
				}

				t = Integer.parseInt(command.substring(4, 6), 16);
				int iB = t;
				if (iB > 255) {
					iB = 255;
				}

				// The smallest channel picks the segment: red smallest uses 0x850..0x8f8 with
				// c1=blue and c2=green; blue smallest (tested first, so it wins ties) uses
				// 0x900..0x998 with c1=green and c2=red; green smallest uses 0x998..0xa50 with
				// c1=red and c2=blue.
				int start = 0x850;
				int end = 0x8f8;

				int c1 = iB;
				int c2 = iG;
				if (iB <= iR && iB <= iG) {
					c1 = iG;
					c2 = iR;
					start = 0x900;
					end = 0x998;
				} else if (iG <= iR && iG <= iB) {
					c1 = iR;
					c2 = iB;
					start = 0x998;
					end = 0xa50;
				}

				// Segments are walked in steps of 8: (0x998-0x900)/8+1 = 20 steps for the
				// blue-smallest segment, 22 for the red-smallest one and 24 for the green-smallest
				// one, split into halves s1 and s2.
				int steps = (end - start) / 8 + 1;
				int s1 = steps / 2, s2 = steps - s1;

				int val = 0;
				// If c1 is full the step within the first half follows c2; otherwise the position
				// lies in the second half, further along the less c1 there is. Pure red FF0000
				// falls in the blue-smallest segment with c1=green=0, so val = 10 + (1-0)*10 = 20,
				// giving 0x900 + 20*8 = 0x9A0 and cmd 0x9A0 - 2048 = 416.
				if (c1 == 255) {
					val = (int) ((c2 / 255.0f) * s1);
				} else {
					val += s1;
					val += (1.0f - c1 / 255.0f) * s2;
				}

				val = start + val * 8;
				// Positions past 0x9f8 wrap back by 0x200: pure blue 0000FF lands in the
				// green-smallest segment at 0x998 + 24*8 = 0xA58, wraps to 0x858 and ends as cmd
				// 88.
				if (val > 0x9f8) {
					val -= 0x200;
				}

				cmd = val - 2048;

				rgbCommand = true;
			}

			int adr = 0;
			try {
				// A non-hex address, or a value above 0x7FFFFFFF such as nine hex digits, returns
				// null instead of a URL.
				adr = Integer.parseInt(address, 16);
			} catch (NumberFormatException ex) {
				return null;
			}
			// Keeps the low 24 address bits with bit 0 cleared, moves them up one byte and adds
			// cmd, which carries into the address bits when above 0xFF. Address "123456" with
			// "power" (2) gives 0x12345602; with "red" (408 = 0x198) it gives 0x12345798.
			adr = ((adr & 0xfffffe) << 8) + cmd;

			// Short values are left-padded to eight hex digits, e.g. address "1" with cmd 2
			// becomes "00000002"; a result with the top bit set still prints as eight digits
			// because toHexString treats the int as unsigned.
			data = Integer.toHexString(adr).toLowerCase();

			while (data.length() < 8) {
				data = "0" + data;
			}

			if (data.length() > 8) {
				data = data.substring(data.length() - 8);
			}
		}

		if (data == null) {
			return null;
		}

		url = String.format(Locale.US, "http://%s:%s/command?XC_FNC=SendSC&type=L2&data=%s", ipAddress, port, data);
		
		// Written on every URL this method returns, so a true left by an earlier colour command
		// does not carry over into a keyword command.
		c.updateStatesAfterCommand = rgbCommand;

		return url;
	}

	/**
	 * Builds the WA data word: the address is read as hex, bits 18 to 20 are cleared by 0xe3ffff
	 * (which also drops anything above bit 23), and a per-command constant is added above them.
	 * Address "0C0001" with "up" gives 0x741C0001, formatted as "741C0001" plus the suffix "00".
	 * moveUp and moveDown reuse the up and down words with suffix "01"; an unknown command adds
	 * nothing. A non-hex address or one above 0x7FFFFFFF returns null.
	 */
	protected String sendEWFS(String command, String address) {
		if (command == null || command.length() <= 0) {
			return null;
		}

		if (address == null || address.length() <= 0) {
			return null;
		}

		String cmd;
		try {
			int icmd = Integer.valueOf(address, 16);
			icmd &= 0xe3ffff;

			String cmd2 = "00";
			if (command.equals("up")) {
				icmd += 0x741C0000;
			} else if (command.equals("down")) {
				icmd += 0x74180000;
			} else if (command.equals("stop")) {
				icmd += 0x34040000;
			} else if (command.equals("moveUp")) {
				icmd += 0x741C0000;
				cmd2 = "01";
			} else if (command.equals("moveDown")) {
				icmd += 0x74180000;
				cmd2 = "01";
			} else if (command.equals("A")) {
				icmd += 0x74040000;
			} else if (command.equals("B")) {
				icmd += 0x74000000;
			} else if (command.equals("C")) {
				icmd += 0x74140000;
			}

			cmd = String.format(Locale.US, "%08X%s", icmd, cmd2);
			String url = String.format(Locale.US, "http://%s:%s/command?XC_FNC=SendSC&type=WA&data=%s", ipAddress, port, cmd);
			return url;
		} catch (NumberFormatException e) {
			return null;
		} catch (IllegalFormatException e) {
			return null;
		}
	}

	/**
	 * Maps the LEDS command, ignoring case, to a three-character code appended after the address;
	 * unknown commands keep "000". Six-digit colours are snapped to a keyword code: all channels
	 * above 160 give the white code, otherwise the first channel equal to 255, tested red, green,
	 * blue, decides by thresholds on the others, and a colour with no full channel keeps "000".
	 */
	protected String sendLED(String command, String address) {
		String cmd = "000";
		if (command == null) {
			return null;
		}

		if (command.toLowerCase().equalsIgnoreCase("power")) {
			cmd = "0C0";
		} else if (command.toLowerCase().equalsIgnoreCase("up")) {
			cmd = "003";
		} else if (command.toLowerCase().equalsIgnoreCase("down")) {
			cmd = "00C";
		} else if (command.toLowerCase().equalsIgnoreCase("play_pause")) {
			cmd = "030";
		} else if (command.toLowerCase().equalsIgnoreCase("red")) {
			cmd = "00F";
		} else if (command.toLowerCase().equalsIgnoreCase("green")) {
			cmd = "033";
		} else if (command.toLowerCase().equalsIgnoreCase("blue")) {
			cmd = "0C3";
		} else if (command.toLowerCase().equalsIgnoreCase("white")) {
			cmd = "03C";
		} else if (command.toLowerCase().equalsIgnoreCase("orange")) {
			cmd = "0CC";
		} else if (command.toLowerCase().equalsIgnoreCase("yellow")) {
			cmd = "0F0";
		} else if (command.toLowerCase().equalsIgnoreCase("cyan")) {
			cmd = "303";
		} else if (command.toLowerCase().equalsIgnoreCase("purple")) {
			cmd = "C03";
		} else if (command.toLowerCase().equalsIgnoreCase("auto")) {
			cmd = "30C";
		} else if (command.toLowerCase().equalsIgnoreCase("jump3")) {
			cmd = "C0C";
		} else if (command.toLowerCase().equalsIgnoreCase("fade3")) {
			cmd = "C30";
		} else if (command.toLowerCase().equalsIgnoreCase("flash")) {
			cmd = "CC0";
		} else if (command.toLowerCase().equalsIgnoreCase("jump7")) {
			cmd = "3C0";
		} else if (command.toLowerCase().equalsIgnoreCase("fade7")) {
			cmd = "300";
		} else if (command.toLowerCase().equalsIgnoreCase("speedUp")) {
			cmd = "330";
		} else if (command.toLowerCase().equalsIgnoreCase("speedDown")) {
			cmd = "C00";
		} else if (command.length() == 6) {
			int t = Integer.parseInt(command.substring(0, 2), 16);
			int iR = t;
			if (iR > 255) {
				iR = 255;
			}

			t = Integer.parseInt(command.substring(2, 4), 16);
			int iG = t;
			if (iG > 255) {
				iG = 255;
			}

			t = Integer.parseInt(command.substring(4, 6), 16);
			int iB = t;
			if (iB > 255) {
				iB = 255;
			}

			// FF8000 has red full and green 128 > 100, so it gets "0CC", the orange code; FFFF00
			// fails the white test because blue is 0, takes the red branch since red is tested
			// first, and green 255 > 190 yields "0F0", the yellow code.
			if (iR > 160 && iG > 160 && iB > 160) {
				cmd = "03C";
			} else if (iR == 255) {
				if (iG > 190) {
					cmd = "0F0";
				} else if (iG > 100) {
					cmd = "0CC";
				} else {
					cmd = "00F";
				}
			} else if (iG == 255) {
				if (iR > 180) {
					cmd = "0F0";
				} else if (iB > 180) {
					cmd = "303";
				} else {
					cmd = "033";
				}
			} else if (iB == 255) {
				if (iR > 140) {
					cmd = "C03";
				} else if (iG > 150) {
					cmd = "303";
				} else {
					cmd = "0C3";
				}
			}
		}

		String url = String.format(Locale.US, "http://%s:%s/command?XC_FNC=SendSC&type=LS&data=%s%s", ipAddress, port, address, cmd);
		return url;
	}

	/**
	 * The PE payload comes from PE.buildData(address, command); a null payload ends as a null URL
	 * and a failed command.
	 */
	protected String sendPCA(String command, String address) {
		if (command == null || command.equals("")) {
			return null;
		}

		if (address == null || address.equals("")) {
			return null;
		}

		String url = null;
		String data = PE.buildData(address, command);
		if (data == null) {
			return null;
		}

		url = String.format("http://%s:%s/command?XC_FNC=SendSC&type=PE&data=%s", ipAddress, port, data);

		return url;
	}

	/**
	 * The address length decides the data field. Five characters: a letter for allOn or allOff,
	 * the seventh command character after "toggle", else "0"; e.g. "ABCDE" with "toggle3" gives
	 * "ABCDE3". Six characters: the sixth character picks D5, DA or 11, whatever the command.
	 * Eight characters keep the bare address set first. Because the last block runs for every
	 * length except six and eight, a five-character address still switches to resetROIS on
	 * "reset", and with data "Siren" a command other than on or off returns null.
	 */
	protected String sendRC(String command, String data, String address) {
		if (command == null || command.equals("")) {
			return null;
		}

		if (address == null || address.equals("")) {
			return null;
		}

		String url;
		url = String.format(Locale.US, "http://%s:%s/command?XC_FNC=SendSC&type=RC&data=%s", ipAddress, port, address);

		String cmd = null;
		if (address.length() == 5) {
			if (command.equalsIgnoreCase("allOn")) {
				cmd = address + "B";
			} else if (command.equalsIgnoreCase("allOff")) {
				cmd = address + "C";
			} else if (command.length() > 6 && command.startsWith("toggle")) {
				cmd = address + command.charAt(6);
			} else {
				cmd = address + "0";
			}

			url = String.format(Locale.US, "http://%s:%s/command?XC_FNC=SendSC&type=RC&data=%s", ipAddress, port, cmd);
		}

		if (address.length() == 6) {
			if (address.charAt(5) == 'B') {
				cmd = address + "D5";
			} else if (address.charAt(5) == 'C') {
				cmd = address + "DA";
			} else {
				cmd = address + "11";
			}

			url = String.format(Locale.US, "http://%s:%s/command?XC_FNC=SendSC&type=RC&data=%s", ipAddress, port, cmd);
		} else if (address.length() != 8) {
			if (command.equalsIgnoreCase("reset")) {
				url = String.format(Locale.US, "http://%s:%s/command?XC_FNC=resetROIS", ipAddress, port);
			} else if (data != null && data.equalsIgnoreCase("Siren")) {
				if (command.equalsIgnoreCase("on")) {
					cmd = address + "29";
				} else if (command.equalsIgnoreCase("off")) {
					cmd = address + "89";
				} else {
					return null;
				}

				url = String.format(Locale.US, "http://%s:%s/command?XC_FNC=SendSC&type=RC&data=%s", ipAddress, port, cmd);
			}
		}

		return url;
	}

	/**
	 * Removes ';' from the address, turns refresh and refreshall into refreshER requests, and
	 * looks up every other command with ER.Command.getCommandValue, returning null when the lookup
	 * does. Codes "00", "01" and "02" also store a predicted state, e.g. "moving up" under
	 * "<stateDevice>:state", which sendCommand copies into its result; refresh commands store
	 * nothing.
	 */
	protected String sendElero(String command, String address, String stateDevice) {
		if (command == null || command.equals("")) {
			return null;
		}
		if (address == null || address.equals("")) {
			return null;
		}

		address = address.replace(";", "");

		String url = null;
		String cmd = null;
		if (command.equalsIgnoreCase("refresh")) {
			url = String.format(Locale.US, "http://%s:%s/command?XC_FNC=refreshER&adr=%s", ipAddress, port, address);
		} else if (command.equalsIgnoreCase("refreshall")) {
			url = String.format(Locale.US, "http://%s:%s/command?XC_FNC=refreshER", ipAddress, port);
		} else {
			cmd = ER.Command.getCommandValue(command);
			if (cmd != null) {
				url = String.format(Locale.US, "http://%s:%s/command?XC_FNC=SendSC&type=ER&data=%s%s", ipAddress, port, address, cmd);
			}
		}

		if (cmd != null) {
			if (cmd.equals("00")) {
				command_state_buffer.put(stateDevice + ":state", "moving down");
			} else if (cmd.equals("01")) {
				command_state_buffer.put(stateDevice + ":state", "moving up");
			} else if (cmd.equals("02")) {
				command_state_buffer.put(stateDevice + ":state", "stopped in undefined position");
			}
		}

		return url;
	}

	/**
	 * Uses the first five characters of a six-character address, or "00000" for any other length;
	 * "on" sends 1, "off" 4 and anything else 0. command and address must be non-null.
	 */
	protected String sendELRO(String command, String address) {
		String addr = "00000";
		String cmd = "0";

		if (address.length() == 6) {
			addr = address.substring(0, 5);
		}

		if (command.equals("on")) {
			cmd = "1";
		} else if (command.equals("off")) {
			cmd = "4";
		}

		String url = String.format(Locale.US, "http://%s:%s/command?XC_FNC=SendSC&type=ELRO&data=%s%s", ipAddress, port, addr, cmd);
		return url;
	}

	/**
	 * Whatever HE.buildData returns is placed in the URL as is, so this builder returns a URL for
	 * every input.
	 */
	protected String sendHE(String command, String address) {
		String addr = "00000000000000";
		addr = HE.buildData(command, address);
		String url = String.format(Locale.US, "http://%s:%s/command?XC_FNC=SendSC&type=HE&data=%s", ipAddress, port, addr);
		return url;
	}

	/**
	 * Builds FS20 data as hc1 hc2 addr cmd ext, each part "00" unless the address has exactly
	 * three dot-separated parts. Address "12.34.56" with "dimTo50%" gives "1234560800"; "onFor5m"
	 * gives "1234563978"; an unmatched command keeps "00" for both codes. command and address must
	 * be non-null.
	 */
	protected String sendFS20(String command, String address) {
		String hc1 = "00";
		String hc2 = "00";
		String addr = "00";
		String cmd = "00";
		String ext = "00";

		String[] addrParts = address.split("\\.");
		if (addrParts.length == 3) {
			hc1 = addrParts[0];
			hc2 = addrParts[1];
			addr = addrParts[2];
		}

		String value = null;
		// Only commands longer than seven characters take this table, so "dimTo50" without '%' or
		// "dimTo5%" fall through to the final branch, where "50" maps to "08" and "5" matches
		// nothing.
		if (command.length() > 7 && "dimTo".equals(command.substring(0, 5))) {
			value = command.substring(5, command.length());
			if ("10%".equals(value)) {
				cmd = "02";
			} else if ("20%".equals(value)) {
				cmd = "03";
			} else if ("30%".equals(value)) {
				cmd = "05";
			} else if ("40%".equals(value)) {
				cmd = "06";
			} else if ("50%".equals(value)) {
				cmd = "08";
			} else if ("60%".equals(value)) {
				cmd = "09";
			} else if ("70%".equals(value)) {
				cmd = "0B";
			} else if ("80%".equals(value)) {
				cmd = "0D";
			} else if ("90%".equals(value)) {
				cmd = "0E";
			} else if ("100%".equals(value)) {
				cmd = "10";
			}
		} else if ((command.length() > 7 && command.substring(0, 6).equals("offFor")) || (command.length() > 6 && command.substring(0, 5).equals("onFor"))
				|| (command.length() > 11 && command.substring(0, 10).equals("restoreFor"))) {
			// The guard above ensures at least seven characters, so the six-character prefix test
			// cannot throw; the first matching prefix sets the timed code and leaves the duration
			// text for the table below.
			if (command.substring(0, 6).equals("offFor")) {
				cmd = "38";
				value = command.substring(6, command.length());
			} else if (command.substring(0, 5).equals("onFor")) {
				cmd = "39";
				value = command.substring(5, command.length());
			} else if (command.substring(0, 10).equals("restoreFor")) {
				cmd = "3A";
				value = command.substring(10, command.length());
			}

			// An unlisted duration such as "3s" keeps ext at "00" while cmd still carries the
			// timed code.
			if ("1s".equals(value)) {
				ext = "03";
			} else if ("5s".equals(value)) {
				ext = "19";
			} else if ("10s".equals(value)) {
				ext = "29";
			} else if ("15s".equals(value)) {
				ext = "2E";
			} else if ("30s".equals(value)) {
				ext = "3E";
			} else if ("45s".equals(value)) {
				ext = "4A";
			} else if ("1m".equals(value)) {
				ext = "4E";
			} else if ("2m".equals(value)) {
				ext = "5F";
			} else if ("5m".equals(value)) {
				ext = "78";
			} else if ("10m".equals(value)) {
				ext = "88";
			} else if ("15m".equals(value)) {
				ext = "8D";
			} else if ("30m".equals(value)) {
				ext = "9D";
			} else if ("45m".equals(value)) {
				ext = "AA";
			} else if ("60m".equals(value)) {
				ext = "AD";
			} else if ("120m".equals(value)) {
				ext = "BE";
			} else if ("180m".equals(value)) {
				ext = "CA";
			} else if ("240m".equals(value)) {
				ext = "CD";
			}
		} else if ("on".equals(command)) {
			cmd = "10";
		} else if ("off".equals(command)) {
			cmd = "00";
		} else if ("restore".equals(command)) {
			cmd = "11";
		} else if ("toggle".equals(command)) {
			cmd = "12";
		} else if ("dimUp".equals(command)) {
			cmd = "13";
		} else if ("dimDown".equals(command)) {
			cmd = "14";
		} else if ("up".equals(command)) {
			cmd = "13";
		} else if ("down".equals(command)) {
			cmd = "14";
		} else {
			// Plain percentages arrive here, with or without a "dimTo" prefix; values other than 0
			// to 100 in steps of ten keep cmd at "00".
			value = command;
			if (value.startsWith("dimTo")) {
				value = value.substring(5, value.length());
				value = value.replace("%", "");
			}
			if ("0".equals(value)) {
				cmd = "00";
			} else if ("10".equals(value)) {
				cmd = "02";
			} else if ("20".equals(value)) {
				cmd = "03";
			} else if ("30".equals(value)) {
				cmd = "05";
			} else if ("40".equals(value)) {
				cmd = "06";
			} else if ("50".equals(value)) {
				cmd = "08";
			} else if ("60".equals(value)) {
				cmd = "09";
			} else if ("70".equals(value)) {
				cmd = "0B";
			} else if ("80".equals(value)) {
				cmd = "0D";
			} else if ("90".equals(value)) {
				cmd = "0E";
			} else if ("100".equals(value)) {
				cmd = "10";
			}
		}

		String strUrl = String.format("http://%s:%s/command?XC_FNC=SendSC&type=FS20&data=%s%s%s%s%s", ipAddress, port, hc1, hc2, addr, cmd, ext);
		return strUrl;
	}

	/**
	 * Accepts only an eight-character address and a non-null command; the data field is the
	 * address followed by the code from DY.Command.getCommandValue.
	 */
	protected String sendDooya(String command, String address) {
		if (address == null || address.length() != 8) {
			return null;
		}
		if (command == null) {
			return null;
		}
		String cmd = DY.Command.getCommandValue(command);
		String url = String.format("http://%s:%s/command?XC_FNC=SendSC&type=DY&data=%s%s", ipAddress, port, address, cmd);
		return url;
	}

	/**
	 * Other commands send the address unchanged with an empty prefix. For "off", "3ABCDEF0"
	 * becomes "4ABCDEF0"; a leading "F" becomes "10", so the data grows to nine characters.
	 */
	protected String sendRSL(String command, String address) {
		if (address == null || address.length() != 8) {
			return null;
		}

		// "off" increments the first address digit
		String cmd = "";
		if (command != null && command.equals("off")) {
			int icmd = Integer.parseInt(address.substring(0, 1), 16);
			cmd = String.format("%01X", icmd + 1);
			address = address.substring(1);
		}

		String url = String.format("http://%s:%s/command?XC_FNC=SendSC&type=CR&data=%s%s", ipAddress, port, cmd, address);
		return url;
	}

	/**
	 * Splits the address as "hc.addr"; without exactly two parts both stay "0", which takes the
	 * one-character branch. The house code length picks the layout: one character puts cmd last (E
	 * on, 6 off), six characters put cmd between house code and address (D, C, or E for alloff),
	 * and seven characters rebuild the last house-code digit, e.g. "ABCDEF4" with "on" gives digit
	 * 5 and with "off" digit 4. Other lengths return null.
	 */
	protected String sendIT(String command, String address) {
		String hc = "0";
		String addr = "0";
		String cmd = "0";

		String[] addrParts = address.split("\\.");
		if (addrParts.length == 2) {
			hc = addrParts[0];
			addr = addrParts[1];
		}

		if (hc.length() == 1) {
			if ("on".equals(command)) {
				cmd = "E";
			} else if ("off".equals(command)) {
				cmd = "6";
			}
			String url = String.format(Locale.US, "http://%s:%s/command?XC_FNC=SendSC&type=IT&data=%s%s%s", ipAddress, port, hc, addr, cmd);
			return url;
		} else if (hc.length() == 6) {
			if ("on".equals(command)) {
				cmd = "D";
			} else if ("off".equals(command)) {
				cmd = "C";
			} else if ("alloff".equals(command)) {
				cmd = "E";
			}
			String url = String.format(Locale.US, "http://%s:%s/command?XC_FNC=SendSC&type=IT&data=%s%s%s", ipAddress, port, hc, cmd, addr);
			return url;
		} else if (hc.length() == 7) {
			String c = hc.substring(6, 7);
			String cc = hc.substring(0, 6);
			int i = Integer.parseInt(c, 16);
			i &= 0xfe;
			if ("on".equals(command)) {
				i |= 1;
			}
			cmd = Integer.toHexString(i).toUpperCase();
			String url = String.format(Locale.US, "http://%s:%s/command?XC_FNC=SendSC&type=IT&data=%s%s%s", ipAddress, port, cc, cmd, addr);
			return url;
		}
		return null;
	}

	/**
	 * Splits "hc1.hc2" into the two house-code parameters, then appends one setting: modus 0 or 1,
	 * t 1 or 0, or tsoll as twice the whole number after "onTo", so "onTo21" gives "&tsoll=42". A
	 * fractional value such as "onTo21.5" makes parseInt throw; any other command adds nothing.
	 */
	protected String sendFHT80b(String command, String address) {
		String hc = "0";
		String hc2 = "0";
		String cmd = "";

		String[] addrParts = address.split("\\.");
		if (addrParts.length == 2) {
			hc = addrParts[0];
			hc2 = addrParts[1];
		}

		String url = String.format(Locale.US, "http://%s:%s/command?XC_FNC=SendFHT80b&hc1=%s&hc2=%s", ipAddress, port, hc, hc2);

		if (command.equalsIgnoreCase("SetManu")) {
			cmd = "&modus=0";
		} else if (command.equalsIgnoreCase("SetAuto")) {
			cmd = "&modus=1";
		} else if (command.equalsIgnoreCase("up")) {
			cmd = "&t=1";
		} else if (command.equalsIgnoreCase("down")) {
			cmd = "&t=0";
		} else if (command.length() > 4 && command.substring(0, 4).equalsIgnoreCase("onTo")) {
			String val = command.replace("onTo", "");
			int i = Integer.parseInt(val) * 2;
			cmd = String.format(Locale.US, "&tsoll=%d", i);
		}

		url += cmd;
		return url;
	}

	/**
	 * The data field comes solely from KOPP.buildData(command, address); the type argument does
	 * not enter the URL.
	 */
	protected String sendKopp(String command, String type, String address) {
		String addr = "0000";
		String cmd = "00";
		String dev = "03";

		String data = KOPP.buildData(command, address);

		String url = String.format(Locale.US, "http://%s:%s/command?XC_FNC=SendSC&type=KOPP&data=%s", ipAddress, port, data);
		return url;
	}

	/**
	 * Only the address is used: a two-character address passes through, any other becomes "00";
	 * the function argument does not enter the URL.
	 */
	protected String sendKL(String function, String address) {
		String addr = "00";
		if (address.length() == 2) {
			addr = address;
		}
		String url = String.format(Locale.US, "http://%s:%s/command?XC_FNC=SendSC&type=KL&data=%s", ipAddress, port, addr);
		return url;
	}

	/**
	 * Appends a four-digit code after the address; up and on, down and off share codes, scene
	 * matching ignores case while the other comparisons are case-sensitive, and unmatched commands
	 * send "0003".
	 */
	protected String sendInsta(String command, String address) {
		String cmd = "0003";
		if (command.equals("up") || command.equals("on")) {
			cmd = "0202";
		} else if (command.equals("down") || command.equals("off")) {
			cmd = "0102";
		} else if (command.equals("dimUp")) {
			cmd = "0201";
		} else if (command.equals("dimDown")) {
			cmd = "0101";
		} else if (command.equals("moveUp")) {
			cmd = "0203";
		} else if (command.equals("moveDown")) {
			cmd = "0103";
		} else if (command.equalsIgnoreCase("scene") || command.equalsIgnoreCase("doScene")) {
			cmd = "0302";
		}

		String url = String.format(Locale.US, "http://%s:%s/command?XC_FNC=SendSC&type=IA&data=%s%s", ipAddress, port, address, cmd);
		return url;
	}

	/**
	 * Appends the function to the base URL. EVENT "on" and "off" set the group's active flag; any
	 * other EVENT command toggles it. The value types write the command as the value, e.g. INT,
	 * address "5" and command "42" give "setVar&id=5&type=INT&value=42". An unknown type leaves
	 * the URL ending in "XC_FNC=". type must be non-null.
	 */
	protected String sendSysVar(String command, String type, String address) {
		String url = String.format(Locale.US, "http://%s:%s/command?XC_FNC=", ipAddress, port);

		if (type.equals("EVENT")) {
			if (command != null && command.equals("on")) {
				url += String.format(Locale.US, "SaveGroup&id=%s&active=1", address);
			} else if (command != null && command.equals("off")) {
				url += String.format(Locale.US, "SaveGroup&id=%s&active=0", address);
			} else {
				url += "toggleEvent&group=";
				url += address;
			}
		} else if (type.equals("ONOFF")) {
			url += String.format(Locale.US, "setVar&id=%s&type=ONOFF&value=%s", address, command);
		} else if (type.equals("INT")) {
			url += String.format(Locale.US, "setVar&id=%s&type=INT&value=%s", address, command);
		} else if (type.equals("FLOAT")) {
			url += String.format(Locale.US, "setVar&id=%s&type=FLOAT&value=%s", address, command);
		} else if (type.equals("STRING")) {
			url += String.format(Locale.US, "setVar&id=%s&type=STRING&value=%s", address, command);
		}

		return url;
	}

	/**
	 * refreshAll, refresh and refreshhm become refresh requests before anything reaches
	 * HM.buildCommand(data, address, command); a null result there gives a null URL. The address
	 * check runs first, so even refreshAll needs a non-empty address.
	 */
	protected String sendHM(String command, String data, String address) {
		if (command == null || command.equals("")) {
			return null;
		}

		if (address == null || address.equals("")) {
			return null;
		}

		String url = null;
		if (command.equalsIgnoreCase("refreshAll")) {
			url = String.format(Locale.US, "http://%s:%s/command?XC_FNC=refreshhm", ipAddress, port);
		} else if (command.equalsIgnoreCase("refresh")) {
			url = String.format(Locale.US, "http://%s:%s/command?XC_FNC=refreshhm&adr=%s", ipAddress, port, address);
		} else if (command.equalsIgnoreCase("refreshhm")) {
			url = String.format(Locale.US, "http://%s:%s/command?XC_FNC=%s", ipAddress, port, command);
		} else {
			String r = HM.buildCommand(data, address, command);
			if (r != null) {
				url = String.format(Locale.US, "http://%s:%s/command?XC_FNC=SendSC&type=HM&data=%s", ipAddress, port, r);
			}
		}

		return url;
	}

	/**
	 * The code comes from FIW55.Command.getCommandCode; only an "IR:x" address adds "&ir=x", any
	 * other address leaves the URL without it, and no rf parameter is added.
	 */
	protected String sendFIW55(String command, String address) {
		if (command == null || command.equals("")) {
			return null;
		}

		if (address == null || address.equals("")) {
			return null;
		}

		String code = FIW55.Command.getCommandCode(command);
		if (code == null) {
			return null;
		}

		String url = String.format(Locale.US, "http://%s:%s/command?XC_FNC=Send2&code=%s", ipAddress, port, code);
		String[] part = address.split(":");
		if (part.length == 2) {
			if (part[0].equalsIgnoreCase("IR")) {
				url += "&ir=" + part[1];
			}
		}
		return url;
	}

	/**
	 * Logs the raw inputs before validating them, so rejected calls still appear in the debug log.
	 * EO.buildData takes data first, then address and command.
	 */
	protected String sendEnOcean(String command, String address, String data) {
		if (logger != null) {
			logger.debug("Send EnOcean Command: " + command + "@" + address + "@" + data);
		}
		if (command == null || command.equals("")) {
			return null;
		}

		if (address == null || address.equals("")) {
			return null;
		}

		if (data == null || data.equals("")) {
			return null;
		}

		String cmd = EO.buildData(data, address, command);
		if (cmd == null) {
			return null;
		}

		String url = String.format(Locale.US, "http://%s:%s/command?XC_FNC=SendSC&type=EO&data=%s", ipAddress, port, cmd);
		if (logger != null) {
			logger.debug("EnOcean command url: " + url);
		}
		return url;
	}

	/**
	 * Only data "switch" with "on" or "off" yields a code ("00" or "10"); every other combination
	 * returns null.
	 */
	protected String sendAvidsen(String command, String address, String data) {
		if (command == null || command.equals("")) {
			return null;
		}

		if (address == null || address.equals("")) {
			return null;
		}

		if (data == null || data.equals("")) {
			return null;
		}

		String cmd = null;
		if (data.equalsIgnoreCase("switch")) {
			if (command.equalsIgnoreCase("on")) {
				cmd = "00";
			} else if (command.equalsIgnoreCase("off")) {
				cmd = "10";
			}
		}

		if (cmd == null) {
			return null;
		}

		String url = String.format(Locale.US, "http://%s:%s/command?XC_FNC=SendSC&type=AN&data=%s%s", ipAddress, port, address, cmd);
		return url;
	}

	/**
	 * A "lamella" channel prefixes "L", so "5" becomes "L5" and takes the L branch.
	 * Eight-character addresses accept only sUp, sDown and sStop. Two-character addresses accept
	 * moves, stop, relative up and down, P, S and L presets, and finally an absolute percentage.
	 * Any other address length or unmatched command returns null.
	 */
	protected String sendInternorm(String command, String address, String channel) {
		if (command == null || command.equals("")) {
			return null;
		}

		if (address == null || address.equals("")) {
			return null;
		}

		String cmd = null;
		boolean updateStates = false;

		if (channel != null && channel.length() > 0 && channel.equalsIgnoreCase("lamella")) {
			command = "L" + command;
		}

		if (address.length() == 8) {
			if (command.equalsIgnoreCase("sUp")) {
				cmd = "7F61";
			} else if (command.equalsIgnoreCase("sDown")) {
				cmd = "7F62";
			} else if (command.equalsIgnoreCase("sStop")) {
				cmd = "7F63";
			}
		} else if (address.length() == 2) {
			if (command.equalsIgnoreCase("moveUp")) {
				cmd = "000C";
			} else if (command.equalsIgnoreCase("moveDown")) {
				cmd = "000D";
			} else if (command.equalsIgnoreCase("stop")) {
				cmd = "0007";
				updateStates = true;
			} else if (command.equalsIgnoreCase("up") || command.equalsIgnoreCase("down")) {
				// step the current position by 10 percent
				String url = String.format(Locale.US, "http://%s:%s/command?XC_FNC=inGetState&adr=%s", ipAddress, port, address);
				// "null" in any letter case counts as no password, the same test sendCommand uses
				// before appending XC_PASS.
				if (password != null && !password.equals("") && !password.toLowerCase().equalsIgnoreCase("null")) {
					url = url + "&XC_PASS=" + password;
				}
				// Relative moves first read the current position with a separate synchronous
				// request; a missing reply, an unparsable response or a non-numeric percentState
				// returns null and nothing is sent. A position of 95 with "up" becomes 105,
				// clamped to 100, giving "1864".
				byte[] result = sendHttpSynRequest(HttpClient.HttpRequestType.GET, url, null, user, password, null);
				if (result == null) {
					return null;
				}

				Map<String, String> ss = handleINStateResponse(new String(result), null);
				if (ss == null) {
					return null;
				}
				String s = ss.get("percentState");
				if (s != null) {
					int current;
					try {
						current = Integer.valueOf(s);
					} catch (NumberFormatException ex) {
						return null;
					}
					if (command.equalsIgnoreCase("up")) {
						current += 10;
					} else {
						current -= 10;
					}
					if (current < 0) {
						current = 0;
					}
					if (current > 100) {
						current = 100;
					}
					// The 400 ms pause sits between the state read and the command request that
					// sendCommand sends after this returns, and sendCommand's lock is held the
					// whole time.
					try {
						Thread.sleep(400);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					cmd = String.format(Locale.US, "18%02X", current);
				}
			} else if (command.charAt(0) == 'P' && command.length() > 1) {
				int c;
				try {
					c = Integer.valueOf(command.substring(1));
				} catch (NumberFormatException ex) {
					return null;
				}
				c += 0x47;
				if (c > 79) {
					c = 79;
				} else if (c < 72) {
					c = 72;
				}
				cmd = String.format(Locale.US, "01%02X", c);
			} else if (command.charAt(0) == 'S' && command.length() > 1) {
				int c;
				try {
					c = Integer.valueOf(command.substring(1));
				} catch (NumberFormatException ex) {
					return null;
				}
				c += 0x3f;
				if (c > 71) {
					c = 71;
				} else if (c < 64) {
					c = 64;
				}
				cmd = String.format(Locale.US, "01%02X", c);
				updateStates = true;
			} else if (command.charAt(0) == 'L' && command.length() > 1) {
				int c;
				try {
					c = Integer.valueOf(command.substring(1));
				} catch (NumberFormatException ex) {
					return null;
				}
				c += 0x3f;
				if (c > 79) {
					c = 79;
				} else if (c < 64) {
					c = 64;
				}
				cmd = String.format(Locale.US, "00%02X", c);
				updateStates = true;
			} else {
				// Absolute positions accept a "moveTo" prefix and '%': "moveTo40%" gives 40 and
				// "1828"; values above 100 clamp to 100.
				if (command.length() > 6 && command.substring(0, 6).equalsIgnoreCase("moveTo")) {
					command = command.substring(6);
				}
				command = command.replaceAll("%", "");
				int c;
				try {
					c = Integer.valueOf(command);
				} catch (NumberFormatException ex) {
					return null;
				}

				if (c > 100) {
					c = 100;
				}

				cmd = String.format(Locale.US, "18%02X", c);
			}
		}

		if (cmd != null) {
			String url = String.format(Locale.US, "http://%s:%s/command?XC_FNC=SendSC&type=IN&data=%s%s", ipAddress, port, address, cmd);
			return url;
		} else {
			return null;
		}
	}

	/**
	 * Accepts only replies that start with {XC_SUC} followed by a JSON object whose "state" is
	 * exactly 32 characters; anything else, including {XC_ERR}, gives null. Three hex fields of
	 * that string become percentState, lamellaState and batteryState.
	 */
	private Map<String, String> handleINStateResponse(String data, String device) {
		if (data == null) {
			return null;
		}

		if (data.length() < 8) {
			return null;
		}

		if (data.startsWith("{XC_ERR}")) {
			return null;
		}

		if (data.startsWith("{XC_SUC}")) {
			data = data.substring(8);
		} else {
			return null;
		}

		if (data.length() > 0) {
			try {
				JSONTokener jsonTokener = new JSONTokener(data);
				JSONObject jsonObject = new JSONObject(jsonTokener);
				String r = jsonObject.getString("state");
				if (r == null || r.length() != 32) {
					return null;
				}

				Map<String, String> state = new HashMap<String, String>();
				String percentState = null;
				String lamellaState = null;
				String batteryState = null;

				int v = 0;
				// Characters 26-27 hold the position, capped at 100: "4B" gives "75".
				percentState = r.substring(26, 28);
				try {
					v = Integer.parseInt(percentState, 16);
				} catch (NumberFormatException ex) {

				}
				if (v > 100) {
					v = 100;
				}
				percentState = String.valueOf(v);

				// Characters 18-19 become a lamella step 1..16: "00" gives (0+1)/4 + 1 = 1, and
				// "3F" gives 64/4 = 16, capped to 15, plus 1 = 16.
				lamellaState = r.substring(18, 20);
				try {
					v = Integer.parseInt(lamellaState, 16);
				} catch (NumberFormatException ex) {

				}
				v = (v + 1) / 4;
				if (v > 15) {
					v = 15;
				}
				lamellaState = String.valueOf(v + 1);

				// Characters 2-3 are flag bits tested in a fixed priority, so "42" reports "low1"
				// although bit 0x40 is also set; no listed bit gives "ok".
				batteryState = r.substring(2, 4);
				try {
					v = Integer.parseInt(batteryState, 16);
				} catch (NumberFormatException ex) {

				}
				if ((v & 0x2) != 0) {
					batteryState = "low1";
				} else if ((v & 0x40) != 0) {
					batteryState = "low2";
				} else if ((v & 0x10) != 0) {
					batteryState = "temp";
				} else if ((v & 0x8) != 0) {
					batteryState = "temp2";
				} else if ((v & 0x4) != 0) {
					batteryState = "lowP";
				} else {
					batteryState = "ok";
				}

				state.put("percentState", (percentState == null) ? "?" : percentState);
				state.put("lamellaState", (lamellaState == null) ? "?" : lamellaState);
				state.put("batteryState", (batteryState == null) ? "?" : batteryState);
				return state;
			} catch (JSONException e) {
				// A JSONException, also thrown by getString when "state" is missing, is printed
				// and the method returns null.
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Uses the same {XC_SUC} envelope check; the JSON must also carry type "ER" and a
	 * four-character state. The first hex byte goes to ER.handle1stStatusByte, whose array must
	 * hold at least five entries (lock, mode, learn, valid, scene), and the second byte to
	 * ER.Status.getStatusName, with "?" when that returns null.
	 */
	private Map<String, String> handleERStateResponse(String data, String device) {
		if (data == null) {
			return null;
		}

		if (data.length() < 8) {
			return null;
		}

		if (data.startsWith("{XC_ERR}")) {
			return null;
		}

		if (data.startsWith("{XC_SUC}")) {
			data = data.substring(8);
		} else {
			return null;
		}

		if (data.length() > 0) {
			try {
				JSONTokener jsonTokener = new JSONTokener(data);
				JSONObject jsonObject = new JSONObject(jsonTokener);
				if (!"ER".equals(jsonObject.getString("type"))) {
					return null;
				}
				String state = jsonObject.getString("state");
				if (state == null || state.length() != 4) {
					return null;
				}

				int s = Integer.valueOf(state.substring(0, 2), 16);

				String[] r = ER.handle1stStatusByte(s);

				s = Integer.valueOf(state.substring(2, 4), 16);

				state = ER.Status.getStatusName(s);

				if (state == null) {
					state = "?";
				}

				Map<String, String> result = new HashMap<String, String>();
				result.put("lock", r[0]);
				result.put("mode", r[1]);
				result.put("learn", r[2]);
				result.put("valid", r[3]);
				result.put("scene", r[4]);
				result.put("state", state);

				return result;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * @param states
	 *            example:
	 *            [{type=FHT80b,address=1.1,stateDevice=AO5CPAo1LioKQXVzIGFsbGVuIFNlbnNvcmVuOlQ=}]
	 */
	public synchronized UpdateStatesResultEvent getStates(List<Map<String, String>> states) {
		// Answers each requested stateDevice in three stages. IN entries are taken out of the
		// caller's list (so it must support Iterator.remove), grouped by address and read with one
		// inGetState request each. The remaining entries are answered from one GetStates listing.
		// If that listing is missing, flagged as an error or unparsable, every remaining entry
		// gets "" and the event reports failure, while IN values already stored stay in the map.
		Map<String, String> ret = new HashMap<String, String>();

		// IN
		Map<String, List<String>> internormDevices = new HashMap<String, List<String>>();
		for (Iterator<Map<String, String>> itor = states.iterator(); itor.hasNext();) {
			Map<String, String> state = itor.next();
			// Any type ending in "IN" counts; entries lacking address or stateDevice are still
			// removed but get no value.
			if (state.get("type") != null && state.get("type").endsWith("IN")) {
				String address = state.get("address");
				String stateDevice = state.get("stateDevice");
				if (address != null && address.length() > 0 && stateDevice != null && stateDevice.length() > 0) {
					if (!internormDevices.containsKey(address)) {
						List<String> list = new ArrayList<String>();
						internormDevices.put(address, list);
					}

					List<String> list = internormDevices.get(address);
					// A stateDevice named twice for the same address is kept once.
					if (!list.contains(stateDevice)) {
						list.add(stateDevice);
					}
				}
				itor.remove();
			}
		}

		for (Map.Entry<String, List<String>> entry : internormDevices.entrySet()) {
			String address = entry.getKey();
			List<String> list = entry.getValue();

			String url = String.format(Locale.US, "http://%s:%s/command?XC_FNC=inGetState&adr=%s", ipAddress, port, address);
			if (password != null && !password.equals("") && !password.toLowerCase().equalsIgnoreCase("null")) {
				url = url + "&XC_PASS=" + password;
			}
			// A failed read marks every state device of that address "?" without affecting other
			// addresses. The ":battery" and ":lamella" suffixes select those fields; any other
			// name gets the percentage.
			byte[] r = sendHttpSynRequest(HttpClient.HttpRequestType.GET, url, null, user, password, null);
			Map<String, String> status = null;
			if (r != null) {
				status = handleINStateResponse(new String(r), null);
			}
			for (String stateDevice : list) {
				if (status != null) {
					if (stateDevice.endsWith(":battery")) {
						ret.put(stateDevice, status.get("batteryState"));
					} else if (stateDevice.endsWith(":lamella")) {
						ret.put(stateDevice, status.get("lamellaState"));
					} else {
						ret.put(stateDevice, status.get("percentState"));
					}
				} else {
					ret.put(stateDevice, "?");
				}
			}
		}

		// getStatus builds the URL from the given address and port but sends the inherited user
		// and password.
		String data = getStatus(ipAddress, port, user, password);
		if (data == null || data.equals("")) {
			for (Map<String, String> deviceData : states) {
				ret.put(deviceData.get("stateDevice"), "");
			}

			UpdateStatesResultEvent event = new UpdateStatesResultEvent(this, false, "data is empty", ret);
			return event;
		}

		// Any reply containing the text "Error" counts as failure, including the "Error" that
		// getStatus returns for no reply or no success marker.
		if (data.contains("Error") || data.contains("{XC_ERR}")) {
			for (Map<String, String> deviceData : states) {
				ret.put(deviceData.get("stateDevice"), "");
			}
			UpdateStatesResultEvent event = new UpdateStatesResultEvent(this, false, "data contains error", ret);
			return event;
		}
		Map<String, String> result = handleStateResponse(data, states);
		if (result == null) {
			for (Map<String, String> deviceData : states) {
				ret.put(deviceData.get("stateDevice"), "");
			}

			UpdateStatesResultEvent event = new UpdateStatesResultEvent(this, false, "parse data return null", ret);
			return event;
		}

		// Entries the parser left without a key, such as types it does not handle, are reported as
		// "".
		for (Map<String, String> requestState : states) {
			String device = requestState.get("stateDevice");
			if (device == null) {
				continue;
			}

			if (!result.containsKey(device)) {
				ret.put(device, "");
			} else {
				ret.put(device, result.get(device));
			}
		}

		UpdateStatesResultEvent event = new UpdateStatesResultEvent(this, true, null, ret);
		return event;
	}

	/**
	 * Pages through the state list 16 at a time from offset 0. A full page is appended with a
	 * trailing comma and the offset grows by 16; a short page is appended unless empty and ends
	 * the loop, and so does a full page equal to the previous one, which keeps a gateway that
	 * keeps returning the same page from looping forever. An error page is returned alone,
	 * dropping pages already collected. With 40 states the pages hold 16, 16 and 8 entries.
	 */
	public synchronized String getAllStates(String gatewayIP, String gatewayPort, String usr, String psw) {
		int offset = 0;
		boolean hasMoreStatus = true;

		StringBuilder allStatus = new StringBuilder();
		String previousStatus = "";
		while (hasMoreStatus) {
			String currentStatus = get16status(gatewayIP, gatewayPort, usr, psw, offset);
			if (currentStatus.contains("Error") || currentStatus.contains("{XC_ERR}")) {
				hasMoreStatus = false;
				return currentStatus;
			}

			int statusCount = countStatus(currentStatus);
			if (statusCount == 16) {
				if (!previousStatus.equals("") && currentStatus.equalsIgnoreCase(previousStatus)) {
					hasMoreStatus = false;
				} else {
					allStatus.append(currentStatus + ",");
					previousStatus = currentStatus;
					offset = offset + 16;
				}
			} else {
				if (statusCount != 0) {
					allStatus.append(currentStatus + ",");
				}

				hasMoreStatus = false;
			}
		}
		return allStatus.toString();
	}

	/**
	 * Fetches the whole GetStates reply. A missing reply or one without a success marker becomes
	 * "Error"; one containing {XC_ERR} is returned verbatim. On success the marker and every '['
	 * are removed but ']' is kept. The usr and psw arguments do not enter the request; credentials
	 * come from the inherited fields.
	 */
	protected String getStatus(String gatewayIP, String gatewayPort, String usr, String psw) {
		String rsp;
		String strUrl = String.format(Locale.US, "http://%s:%s/command?XC_FNC=GetStates", gatewayIP, gatewayPort);
		if (password != null && !password.equals("") && !password.toLowerCase().equalsIgnoreCase("null")) {
			strUrl = strUrl + "&XC_PASS=" + password;
		}
		byte[] rspB = sendHttpSynRequest(HttpClient.HttpRequestType.GET, strUrl, null, user, password, null);
		if (rspB == null) {
			return "Error";
		}
		rsp = new String(rspB);
		if (rsp.contains("{XC_ERR}")) {
			return rsp;
		} else if (rsp.contains("{XC_SUC}")) {
			rsp = rsp.replace("{XC_SUC}", "");
			rsp = rsp.replace("[", "");
		} else {
			return "Error";
		}
		return rsp;
	}

	/**
	 * Encodes the offset as two hex digits for the start parameter: 32 gives "20", 160 gives "A0".
	 * From 256 on the high digit falls back to '0', so 272 gives "00".
	 */
	protected String get16status(String gatewayIP, String gatewayPort, String usr, String psw, int offset) {
		String rsp;
		String sof = "";

		switch (offset / 16) {
		case 0:
			sof += '0';
			break;
		case 1:
			sof += '1';
			break;
		case 2:
			sof += '2';
			break;
		case 3:
			sof += '3';
			break;
		case 4:
			sof += '4';
			break;
		case 5:
			sof += '5';
			break;
		case 6:
			sof += '6';
			break;
		case 7:
			sof += '7';
			break;
		case 8:
			sof += '8';
			break;
		case 9:
			sof += '9';
			break;
		case 10:
			sof += 'A';
			break;
		case 11:
			sof += 'B';
			break;
		case 12:
			sof += 'C';
			break;
		case 13:
			sof += 'D';
			break;
		case 14:
			sof += 'E';
			break;
		case 15:
			sof += 'F';
			break;
		default:
			sof += '0';
			break;
		}

		switch (offset % 16) {
		case 0:
			sof += '0';
			break;
		case 1:
			sof += '1';
			break;
		case 2:
			sof += '2';
			break;
		case 3:
			sof += '3';
			break;
		case 4:
			sof += '4';
			break;
		case 5:
			sof += '5';
			break;
		case 6:
			sof += '6';
			break;
		case 7:
			sof += '7';
			break;
		case 8:
			sof += '8';
			break;
		case 9:
			sof += '9';
			break;
		case 10:
			sof += 'A';
			break;
		case 11:
			sof += 'B';
			break;
		case 12:
			sof += 'C';
			break;
		case 13:
			sof += 'D';
			break;
		case 14:
			sof += 'E';
			break;
		case 15:
			sof += 'F';
			break;
		default:
			sof += '0';
			break;
		}
		// On success the marker and both brackets are stripped so getAllStates can join pages with
		// commas; an {XC_ERR} reply is passed back unchanged.
		String strUrl = String.format(Locale.US, "http://%s:%s/command?XC_FNC=GetStates&start=%s&count=10", gatewayIP, gatewayPort, sof);
		if (password != null && !password.equals("") && !password.toLowerCase().equalsIgnoreCase("null")) {
			strUrl = strUrl + "&XC_PASS=" + password;
		}
		byte[] rspB = sendHttpSynRequest(HttpClient.HttpRequestType.GET, strUrl, null, user, password, null);
		if (rspB == null) {
			return "Error";
		}
		rsp = new String(rspB);
		if (rsp.contains("{XC_ERR}")) {
			return rsp;
		} else if (rsp.contains("{XC_SUC}")) {
			rsp = rsp.replace("{XC_SUC}", "");
			rsp = rsp.replace("[", "");
			rsp = rsp.replace("]", "");
			return rsp;
		} else {
			return "Error";
		}
	}

	/**
	 * Counts top-level objects in a comma-separated list: each {...} becomes ';', commas are
	 * dropped, and the number of semicolons is returned only if nothing else remains.
	 * '{"a":1},{"b":2}' gives ";;" and 2; whitespace between objects or a nested object leaves
	 * other characters and gives 0.
	 */
	protected int countStatus(String currentStatus) {
		if (currentStatus.equals("")) {
			return 0;
		} else {
			String tmp = currentStatus.trim().replaceAll("\\{[^}]*\\}", ";");
			tmp = tmp.replaceAll(",", "");
			if (tmp.matches(";++")) {
				return tmp.length();
			} else {
				return 0;
			}
		}
	}

	/**
	 * Wraps the listing as {"data": [...]} and answers each requested entry by its type. Each
	 * branch scans the array for the first item whose "adr", usually with dots removed, equals the
	 * requested address and whose type fits, then decodes its "state" into a display value; a
	 * handled entry without a match gets "?". Entries of other types get no key. An empty array, a
	 * JSON error or some number-format failures make the whole result null.
	 */
	protected Map<String, String> handleStateResponse(String data, List<Map<String, String>> states) {
		// The last character of the listing is dropped before wrapping; getStatus removes '[' but
		// leaves ']' in place.
		data = data.substring(0, data.length() - 1);
		String strJsonData = String.format(Locale.US, "{\"data\": [%s]}", data);
		JSONTokener jsonTokener = new JSONTokener(strJsonData);
		JSONArray jsonData;
		JSONObject jsonObject;
		JSONObject item;
		String state;
		Map<String, String> result = new HashMap<String, String>();
		try {
			jsonObject = new JSONObject(jsonTokener);
			jsonData = jsonObject.getJSONArray("data");
			if (jsonData.length() > 0) {
				// With items present but nothing requested, an empty map is returned rather than
				// null.
				if (states == null || states.isEmpty()) {
					return result;
				}

				for (Map<String, String> deviceData : states) {
					String dataFromRequest;
					String dataFromState;
					// State text is a mode letter ('A' for auto, anything else manual), then hex
					// set and current temperatures in tenths, then an optional status field.
					// "AD2:C8:00132" gives set 21.0, current 20.0, status ok, window open and
					// value 50; the suffix after ':' in the state device (M, T, C, E, W or V)
					// picks which one is reported.
					if ("FHT80B".equals(deviceData.get("type"))) {
						state = null;
						for (int i = 0; i < jsonData.length(); i++) {
							item = jsonData.getJSONObject(i);

							if (item.has("adr")) {
								String type = item.getString("type");
								if (type != null && !type.equals("") && type.equalsIgnoreCase("FHT80B")) {
									dataFromRequest = item.getString("adr");
									dataFromState = deviceData.get("address");
									if (dataFromRequest != null && dataFromState != null) {
										dataFromRequest = dataFromRequest.replace(".", "");
										dataFromState = dataFromState.replace(".", "");
										if (dataFromRequest.equalsIgnoreCase(dataFromState)) {
											state = item.getString("state");
											break;
										}
									}
								}
							}

						}

						if (state != null) {
							String temp = "?", currentTemp = "?", errorState = "?", mode, window = "?", value = "?";
							if (state.charAt(0) == 'A') {
								mode = "auto";
							} else {
								mode = "manu";
							}
							state = state.substring(1);
							String[] parts = state.split(":");

							if (parts.length == 2 || parts.length == 3) {
								try {
									int t = Integer.parseInt(parts[0], 16);
									int ct = Integer.parseInt(parts[1], 16);
									temp = String.format(Locale.US, "%.1f", (float) t / 10.0);
									currentTemp = String.format(Locale.US, "%.1f", (float) ct / 10.0);
									if (parts.length == 3) {
										String strError = parts[2];
										char errChar = strError.charAt(0);
										if (errChar == '0') {
											errorState = "ok";
										} else if (errChar == 'E') {
											errorState = "error";
										} else if (errChar == 'I') {
											errorState = "init";
										} else if (errChar == 'B') {
											errorState = "battery_low";
										}

										// Window and value need exactly five status characters;
										// shorter status fields leave both at "?".
										if (parts[2] != null && parts[2].length() == 5) {
											if (parts[2].charAt(2) == '0') {
												window = "closed";
											} else if (parts[2].charAt(2) == '1') {
												window = "open";
											}
											int v = Integer.parseInt(parts[2].substring(3), 16);
											value = String.valueOf(v);
										}
									}
								} catch (NumberFormatException e) {
									if (logger != null) {
										logger.error("Parse Sensor Status: can not convert temperature offht80b", e);
									}
									// One malformed temperature abandons the whole listing, not
									// just this device, and getStates then reports every remaining
									// entry as failed.
									return null;
								}
							}

							// Reset so that a selector other than the six letters, or a name
							// without exactly two parts, reports "?".
							state = "?";

							// the state device name is plain or Base64 encoded
							String stateDevice = deviceData.get("stateDevice");
							if (stateDevice.contains(":")) {
								parts = deviceData.get("stateDevice").split(":");
							} else {
								byte[] name = Utils.Base64.decode(stateDevice);
								if (name != null) {
									parts = new String(name, "UTF-8").split(":");
								}
							}
							if (parts.length == 2) {
								String part1 = parts[1];
								if ("M".equals(part1)) {
									state = mode;
								} else if ("T".equals(part1)) {
									state = temp;
								} else if ("C".equals(part1)) {
									state = currentTemp;
								} else if ("E".equals(part1)) {
									state = errorState;
								} else if ("W".equals(part1)) {
									state = window;
								} else if ("V".equals(part1)) {
									state = value;
								}
							}
						} else {
							state = "?";
						}
						result.put(deviceData.get("stateDevice"), state);
					} else if ("ER".equals(deviceData.get("type"))) {
						state = null;
						for (int i = 0; i < jsonData.length(); i++) {
							item = jsonData.getJSONObject(i);

							if (item.has("adr")) {
								String type = item.getString("type");
								if (type != null && !type.equals("") && type.equalsIgnoreCase("ER")) {
									dataFromRequest = item.getString("adr");
									dataFromState = deviceData.get("address").replace(";", "");
									if (dataFromRequest != null && dataFromState != null) {
										dataFromRequest = dataFromRequest.replace(".", "");
										dataFromState = dataFromState.replace(".", "");
										if (dataFromRequest.toLowerCase().equalsIgnoreCase(dataFromState)) {
											state = item.getString("state");
											break;
										}
									}
								}
							}

						}

						if (state != null && state.length() == 4) {
							int s = Integer.valueOf(state.substring(0, 2), 16);

							String[] r = ER.handle1stStatusByte(s);

							s = Integer.valueOf(state.substring(2, 4), 16);

							state = ER.Status.getStatusName(s);

							if (state == null) {
								state = "?";
							}

							String stateDevice = deviceData.get("stateDevice");
							String[] parts = null;
							if (stateDevice.contains(":")) {
								parts = deviceData.get("stateDevice").split(":");
							} else {
								byte[] name = Utils.Base64.decode(stateDevice);
								if (name != null) {
									parts = new String(name, "UTF-8").split(":");
								}
							}

							if (parts != null && parts.length == 2) {
								String part1 = parts[1];
								if ("lock".equals(part1)) {
									state = r[0];
								} else if ("mode".equals(part1)) {
									state = r[1];
								} else if ("learn".equals(part1)) {
									state = r[2];
								} else if ("valid".equals(part1)) {
									state = r[3];
								} else if ("scene".equals(part1)) {
									state = r[4];
								}
							}
						} else {
							state = "?";
						}

						result.put(deviceData.get("stateDevice"), state);
					} else if ("SIAU".equals(deviceData.get("type")) || "SIAUR".equals(deviceData.get("type")) || "SIAUG".equals(deviceData.get("type"))
							|| "SIAUD".equalsIgnoreCase(deviceData.get("type"))) {
						// The item's type must equal the requested type ignoring case, so a SIAU
						// request does not pick up a SIAUR item at the same address.
						state = null;
						for (int i = 0; i < jsonData.length(); i++) {
							item = jsonData.getJSONObject(i);
							if (item.has("adr")) {
								String type = item.getString("type");
								if (type != null && !type.equals("")
										&& (type.equalsIgnoreCase("SIAU") || type.equalsIgnoreCase("SIAUR") || type.equalsIgnoreCase("SIAUG") || type.equalsIgnoreCase("SIAUD"))
										&& type.equalsIgnoreCase(deviceData.get("type"))) {
									dataFromRequest = item.getString("adr");
									dataFromState = deviceData.get("address");
									if (dataFromRequest != null && dataFromState != null) {
										dataFromRequest = dataFromRequest.replace(".", "");
										dataFromState = dataFromState.replace(".", "");
										if (dataFromRequest.toLowerCase().equalsIgnoreCase(dataFromState)) {
											state = item.getString("state");
											break;
										}
									}
								}
							}

						}

						// Two-character states only. For SIAU and SIAUD the first character gives
						// open, tilted or closed and the second adds nothing, "_low" or "_err":
						// "21" gives "closed_low". For SIAUR and SIAUG the second character gives
						// ok, battery or timeout and a first character '1' appends "_alarm": "12"
						// gives "timeout_alarm".
						if (state != null && state.length() == 2) {
							char charAt0 = state.charAt(0);
							char charAt1 = state.charAt(1);

							if ("SIAU".equals(deviceData.get("type")) || "SIAUD".equals(deviceData.get("type"))) {
								if (charAt1 == '0') {
									if (charAt0 == '0') {
										state = "open";
									} else if (charAt0 == '1') {
										state = "tilted";
									} else if (charAt0 == '2') {
										state = "closed";
									} else {
										state = "?";
									}
								} else if (charAt1 == '1') {
									if (charAt0 == '0') {
										state = "open_low";
									} else if (charAt0 == '1') {
										state = "tilted_low";
									} else if (charAt0 == '2') {
										state = "closed_low";
									} else {
										state = "?_low";
									}
								} else if (charAt1 == '2') {
									if (charAt0 == '0') {
										state = "open_err";
									} else if (charAt0 == '1') {
										state = "tilted_err";
									} else if (charAt0 == '2') {
										state = "closed_err";
									} else {
										state = "?_err";
									}

								}

							} else if ("SIAUR".equals(deviceData.get("type")) || "SIAUG".equals(deviceData.get("type"))) {
								if (charAt1 == '0') {
									state = "ok";
								} else if (charAt1 == '1') {
									state = "battery";
								} else if (charAt1 == '2') {
									state = "timeout";
								} else {
									state = "?";
								}

								if (!state.equals("?")) {
									if (charAt0 == '1') {
										state = state + "_alarm";
									}
								}
							} else {
								state = "?";
							}
						} else {
							state = "?";
						}
						result.put(deviceData.get("stateDevice"), state);

					} else if ("EVENT".equals(deviceData.get("type"))) {
						// "1" reports "on" and "0" "off"; other values pass through unchanged.
						state = null;
						for (int i = 0; i < jsonData.length(); i++) {
							item = jsonData.getJSONObject(i);
							if (item.has("adr")) {
								String type = item.getString("type");
								if (type != null && !type.equals("") && type.equalsIgnoreCase("EVENT")) {
									dataFromRequest = item.getString("adr");
									dataFromState = deviceData.get("address");
									if (dataFromRequest != null && dataFromState != null) {
										dataFromRequest = dataFromRequest.replace(".", "");
										dataFromState = dataFromState.replace(".", "");
										if (dataFromRequest.equalsIgnoreCase(dataFromState)) {
											state = item.getString("state");
											break;
										}
									}
								}
							}
						}

						if (state != null) {
							if (state.equals("1")) {
								state = "on";
							} else if (state.equals("0")) {
								state = "off";
							}
						} else {
							state = "?";
						}

						result.put(deviceData.get("stateDevice"), state);
					} else if ("TASK".equals(deviceData.get("type"))) {
						// Unlike EVENT, "2" means "off" here; "0" and other values pass through
						// unchanged.
						state = null;
						for (int i = 0; i < jsonData.length(); i++) {
							item = jsonData.getJSONObject(i);
							if (item.has("adr")) {
								String type = item.getString("type");
								if (type != null && !type.equals("") && type.equalsIgnoreCase("TASK")) {
									dataFromRequest = item.getString("adr");
									dataFromState = deviceData.get("address");
									if (dataFromRequest != null && dataFromState != null) {
										dataFromRequest = dataFromRequest.replace(".", "");
										dataFromState = dataFromState.replace(".", "");
										if (dataFromRequest.equalsIgnoreCase(dataFromState)) {
											state = item.getString("state");
											break;
										}
									}
								}
							}
						}

						if (state != null) {
							if (state.equals("1")) {
								state = "on";
							} else if (state.equals("2")) {
								state = "off";
							}
						} else {
							state = "?";
						}

						result.put(deviceData.get("stateDevice"), state);
					} else if ("ONOFF".equals(deviceData.get("type")) || "STRING".equals(deviceData.get("type"))) {
						// The scan accepts any item type, but a match also needs the item type to
						// equal the requested one ignoring case; the raw state is reported.
						state = null;
						for (int i = 0; i < jsonData.length(); i++) {
							item = jsonData.getJSONObject(i);
							if (item.has("adr")) {
								String type = item.getString("type");
								if (type != null && !type.equals("")) {
									dataFromRequest = item.getString("adr");
									dataFromState = deviceData.get("address");
									if (dataFromRequest != null && dataFromState != null) {
										dataFromRequest = dataFromRequest.replace(".", "");
										dataFromState = dataFromState.replace(".", "");
										if (dataFromRequest.equalsIgnoreCase(dataFromState)) {
											String typeFromState = deviceData.get("type");
											String typeFromRequest = item.getString("type");
											if (typeFromState != null && typeFromRequest != null && typeFromState.toLowerCase().equals(typeFromRequest.toLowerCase())) {
												state = item.getString("state");
												break;
											}
										}
									}
								}
							}
						}
						if (state == null) {
							state = "?";
						}

						result.put(deviceData.get("stateDevice"), state);
					} else if ("INT".equals(deviceData.get("type")) || "FLOAT".equals(deviceData.get("type"))) {
						// Addresses must match exactly, including case. INT states are hex, so
						// "1F" reports "31"; FLOAT states are decimal rounded to one place, so
						// "21.46" reports "21.5".
						state = null;
						for (int i = 0; i < jsonData.length(); i++) {
							item = jsonData.getJSONObject(i);
							if (item.has("adr")) {
								dataFromRequest = item.getString("adr");
								dataFromState = deviceData.get("address");

								if (dataFromRequest != null && dataFromState != null) {
									dataFromRequest = dataFromRequest.replace(".", "");
									dataFromState = dataFromState.replace(".", "");
									if (dataFromRequest.equals(dataFromState)) {
										String typeFromState = deviceData.get("type");
										String typeFromRequest = item.getString("type");
										if (typeFromState != null && typeFromRequest != null && typeFromState.toLowerCase().equals(typeFromRequest.toLowerCase())) {
											state = item.getString("state");
											break;
										}
									}
								}
							}
						}
						if (state != null) {
							if ("INT".equals(deviceData.get("type"))) {
								state = String.valueOf(Integer.parseInt(state, 16));
							} else if ("FLOAT".equals(deviceData.get("type"))) {
								float v = Float.parseFloat(state);
								state = String.format(Locale.US, "%.1f", v);
							}
						} else {
							state = "?";
						}

						result.put(deviceData.get("stateDevice"), state);
					} else if ("EM".equals(deviceData.get("type"))) {
						// Matching differs here: the item address must contain a dot and its part
						// after the dot must equal the requested address exactly, so item "01.05"
						// matches address "05".
						state = null;
						for (int i = 0; i < jsonData.length(); i++) {
							item = jsonData.getJSONObject(i);
							if (item.has("adr")) {
								String type = item.getString("type");
								if (type != null && !type.equals("") && type.equalsIgnoreCase("EM")) {
									dataFromRequest = item.getString("adr");
									dataFromState = deviceData.get("address");
									if (dataFromRequest != null && dataFromState != null) {
										if (dataFromRequest.contains(".")) {
											String[] tmp = dataFromRequest.split("\\.");
											if (tmp.length == 2) {
												if (tmp[1] != null && tmp[1].equals(dataFromState)) {
													state = item.getString("state");
													break;
												}
											}
										}
									}
								}
							}
						}
						// The first of three fields must be eight hex digits, divided by 1000:
						// "000186A0" gives "100.0". A value above 0x7FFFFFFF throws inside the try
						// and reports "?".
						if (state != null) {
							String[] tmp = state.split("\\:");
							if (tmp.length == 3) {
								if (tmp[0].length() == 8) {
									try {
										int t = Integer.valueOf(tmp[0], 16);
										float v = t / 1000.0f;
										state = String.format(Locale.US, "%.1f", v);
									} catch (Exception e) {
										state = "?";
									}
								} else {
									state = "?";
								}
							} else {
								state = "?";
							}
						} else {
							state = "?";
						}

						result.put(deviceData.get("stateDevice"), state);
					} else if ("AMIS".equals(deviceData.get("type").toUpperCase()) || "MBUS".equals(deviceData.get("type").toUpperCase())) {
						state = null;
						for (int i = 0; i < jsonData.length(); i++) {
							item = jsonData.getJSONObject(i);
							if (item.has("adr")) {
								dataFromRequest = item.getString("adr");
								dataFromState = deviceData.get("address");
								if (dataFromRequest != null && dataFromState != null) {
									dataFromRequest = dataFromRequest.replace(".", "");
									dataFromState = dataFromState.replace(".", "");
									if (dataFromRequest.equals(dataFromState)) {
										String typeFromRequest = item.getString("type");
										if (typeFromRequest != null && typeFromRequest.equalsIgnoreCase("AMIS")) {
											state = item.getString("state");
											break;
										}
									}
								}
							}
						}
						// The first field is a hex count shown in decimal; the second holds raw
						// float bits divided by 1000, so "0000012C:447A0000" gives "300", or
						// "1.000" for a "total" selector.
						if (state != null) {
							String totalState = "?";
							String[] parts = state.split(":");
							if (parts.length == 2) {
								try {
									int t = Integer.parseInt(parts[0], 16);
									state = String.format(Locale.US, "%d", t);
								} catch (NumberFormatException e) {
									if (logger != null) {
										logger.error("Parse Sensor Status: can not convert " + state, e);
									}
									return null;
								}
								try {
									Long t = Long.parseLong(parts[1], 16);
									Float f = Float.intBitsToFloat(t.intValue());
									totalState = String.format(Locale.US, "%.3f", f / 1000.0f);
								} catch (NumberFormatException e) {
									if (logger != null) {
										logger.error("Parse Sensor Status: can not convert " + state, e);
									}
									return null;
								}
							}

							String stateDevice = deviceData.get("stateDevice");
							if (stateDevice.contains(":")) {
								parts = deviceData.get("stateDevice").split(":");
							}

							if (parts.length == 2) {
								String part1 = parts[1];
								if ("total".equals(part1)) {
									state = totalState;
								}
							}
						} else {
							state = "?";
						}

						result.put(deviceData.get("stateDevice"), state);
					} else if ("WS300".equals(deviceData.get("type").toUpperCase())) {
						state = null;
						for (int i = 0; i < jsonData.length(); i++) {
							item = jsonData.getJSONObject(i);
							if (item.has("adr")) {
								dataFromRequest = item.getString("adr");
								dataFromState = deviceData.get("address");

								if (dataFromRequest != null && dataFromState != null) {
									dataFromRequest = dataFromRequest.replace(".", "");
									dataFromState = dataFromState.replace(".", "");
									if (dataFromRequest.equals(dataFromState)) {
										String typeFromRequest = item.getString("type");
										if (typeFromRequest != null && typeFromRequest.equalsIgnoreCase("WS300")) {
											state = item.getString("state");
											break;
										}
									}
								}
							}
						}
						if (state != null) {
							String[] parts = state.split(":");
							if (parts.length == 3 || parts.length == 5) {
								int temp = 0, hum = 0;
								int wind = 0;
								int rain = 0;
								int timeout = 0;
								temp = Integer.parseInt(parts[0], 16);
								hum = Integer.parseInt(parts[1], 16);

								short temps = (short) temp;

								if (parts.length == 5) {
									wind = Integer.parseInt(parts[2], 16);
									rain = Integer.parseInt(parts[3], 16);
									timeout = Integer.parseInt(parts[4], 16);
								} else {
									timeout = Integer.parseInt(parts[2], 16);
								}

								if (deviceData.get("data") != null && deviceData.get("data").equalsIgnoreCase("temp")) {
									state = String.format(Locale.US, "%.1f", (float) (temps / 10.0));
								} else if (deviceData.get("data") != null && deviceData.get("data").equalsIgnoreCase("hum")) {
									state = String.format(Locale.US, "%.1f", (float) (hum / 10.0));
								} else if (deviceData.get("data") != null && deviceData.get("data").equalsIgnoreCase("wind")) {
									state = String.format(Locale.US, "%.1f", (float) (wind / 10.0));
								} else if (deviceData.get("data") != null && deviceData.get("data").equalsIgnoreCase("rain")) {
									state = String.format(Locale.US, "%.1f", (float) (rain / 10.0));
								} else {
									state = "?";
								}
								// The validity test runs after the field is chosen, so zero
								// temperature and humidity or a timeout above 8 blanks wind and
								// rain readings too.
								if ((temp == 0) && (hum == 0) || (timeout > 8)) {
									state = "?";
								}
							} else {
								state = "?";
							}
						} else {
							state = "?";
						}

						result.put(deviceData.get("stateDevice"), state);

					} else if ("FS20".equals(deviceData.get("type").toUpperCase())) {
						state = null;

						for (int i = 0; i < jsonData.length(); i++) {
							item = jsonData.getJSONObject(i);
							if (item.has("adr")) {
								dataFromRequest = item.getString("adr");
								dataFromState = deviceData.get("address");

								if (dataFromRequest != null && dataFromState != null) {
									dataFromRequest = dataFromRequest.replace(".", "");
									dataFromState = dataFromState.replace(".", "");
									if (dataFromRequest.equalsIgnoreCase(dataFromState)) {
										String typeFromRequest = item.getString("type");
										if (typeFromRequest != null && typeFromRequest.equalsIgnoreCase("FS20")) {
											state = item.getString("state");
											break;
										}
									}
								}
							}
						}

						if (state != null) {
							String[] parts = state.split(":");
							if (parts.length == 2 && parts[0].length() == 2) {
								int t = 0;
								t = Integer.parseInt(parts[0], 16);
								if (t == 0 || t == 0x14) {
									state = "off";
								} else if (t == 0x11 || t == 0x13 || t == 0x10) {
									state = "on";
								} else {
									state = "?";
								}
							} else {
								state = "?";
							}
						} else {
							state = "?";
						}

						result.put(deviceData.get("stateDevice"), state);

					} else if ("ELRO".equals(deviceData.get("type").toUpperCase())) {
						state = null;

						for (int i = 0; i < jsonData.length(); i++) {
							item = jsonData.getJSONObject(i);
							if (item.has("adr")) {
								dataFromRequest = item.getString("adr");
								dataFromState = deviceData.get("address");

								if (dataFromRequest != null && dataFromState != null) {
									dataFromRequest = dataFromRequest.replace(".", "");
									dataFromState = dataFromState.replace(".", "");
									if (dataFromRequest.equalsIgnoreCase(dataFromState)) {
										String typeFromRequest = item.getString("type");
										if (typeFromRequest != null && typeFromRequest.equalsIgnoreCase("ELRO")) {
											state = item.getString("state");
											break;
										}
									}
								}
							}
						}

						if (state != null) {
							String[] parts = state.split(":");
							if (parts.length == 2 && parts[0].length() == 2) {
								int t = 0;
								t = Integer.parseInt(parts[0], 16);
								if (t == 0) {
									state = "off";
								} else if (t == 1) {
									state = "on";
								} else {
									state = "?";
								}
							} else {
								state = "?";
							}
						} else {
							state = "?";
						}

						result.put(deviceData.get("stateDevice"), state);

					} else if ("IT".equals(deviceData.get("type").toUpperCase())) {
						state = null;

						for (int i = 0; i < jsonData.length(); i++) {
							item = jsonData.getJSONObject(i);
							if (item.has("adr")) {
								dataFromRequest = item.getString("adr");
								dataFromState = deviceData.get("address");

								if (dataFromRequest != null && dataFromState != null) {
									dataFromRequest = dataFromRequest.replace(".", "");
									dataFromState = dataFromState.replace(".", "");
									if (dataFromRequest.equalsIgnoreCase(dataFromState)) {
										String typeFromRequest = item.getString("type");
										if (typeFromRequest != null && typeFromRequest.equalsIgnoreCase("IT")) {
											state = item.getString("state");
											break;
										}
									}
								}
							}
						}

						if (state != null) {
							String[] parts = state.split(":");
							if (parts.length == 2 && parts[0].length() == 2) {
								int t = 0;
								t = Integer.parseInt(parts[0], 16);
								if (t == 0xE) {
									state = "on";
								} else if (t == 0x6) {
									state = "off";
								} else {
									state = "?";
								}
							} else {
								state = "?";
							}
						} else {
							state = "?";
						}

						result.put(deviceData.get("stateDevice"), state);

					} else if ("RC".equals(deviceData.get("type").toUpperCase())) {
						state = null;

						for (int i = 0; i < jsonData.length(); i++) {
							item = jsonData.getJSONObject(i);
							if (item.has("adr")) {
								dataFromRequest = item.getString("adr");
								dataFromState = deviceData.get("address");

								if (dataFromRequest != null && dataFromState != null) {
									dataFromRequest = dataFromRequest.replace(".", "");
									dataFromState = dataFromState.replace(".", "");
									if (dataFromRequest.equalsIgnoreCase(dataFromState)) {
										String typeFromRequest = item.getString("type");
										if (typeFromRequest != null && typeFromRequest.equalsIgnoreCase("RC")) {
											state = item.getString("state");
											break;
										}
									}
								}
							}
						}

						if (state != null) {
							String[] parts = state.split(":");
							if (parts.length == 2) {
								int t = 0;
								t = Integer.parseInt(parts[0], 16);
								int alarmBit = ((t >> 6) & 0x1);
								int timeoutBit = ((t >> 2) & 0x1);
								int sabotageBit = ((t >> 1) & 0x1);
								int battaryBit = ((t & 0x1));

								if (alarmBit == 1) {
									state = "alarm";
								} else if (timeoutBit == 1) {
									state = "timeout";
								} else if (sabotageBit == 1) {
									state = "sabotage";
								} else if (battaryBit == 1) {
									state = "battery";
								} else if (t == 0) {
									state = "ok";
								} else {
									state = "?";
								}
							}
						} else {
							state = "?";
						}

						result.put(deviceData.get("stateDevice"), state);

					} else if ("KOPP".equals(deviceData.get("type").toUpperCase())) {
						state = "?";
						for (int i = 0; i < jsonData.length(); i++) {
							item = jsonData.getJSONObject(i);
							if (item.has("adr")) {
								dataFromRequest = item.getString("adr");
								dataFromState = deviceData.get("address");

								if (dataFromRequest != null && dataFromState != null) {
									dataFromRequest = dataFromRequest.replace(".", "");
									dataFromState = dataFromState.replace(".", "");

									if (dataFromState.length() > 4) {
										dataFromState = dataFromState.substring(0, 4);
									}

									if (dataFromRequest.equalsIgnoreCase(dataFromState)) {
										String typeFromRequest = item.getString("type");
										if (typeFromRequest != null && typeFromRequest.equalsIgnoreCase("KOPP")) {
											state = item.getString("state");
											break;
										}
									}
								}
							}
						}

						if (state != null) {
							String[] parts = state.split(":");
							if (parts.length == 2 && parts[0].length() == 2) {
								int t = 0;
								t = Integer.parseInt(parts[0], 16);
								if (t == 0x10) {
									state = "on";
								} else if (t == 0x20) {
									state = "off";
								} else {
									state = "?";
								}
							} else {
								state = "?";
							}
						} else {
							state = "?";
						}

						result.put(deviceData.get("stateDevice"), state);
					} else if ("PV".equals(deviceData.get("type").toUpperCase())) {
						state = "?";
						for (int i = 0; i < jsonData.length(); i++) {
							item = jsonData.getJSONObject(i);
							if (item.has("adr")) {
								dataFromRequest = item.getString("adr");
								dataFromState = deviceData.get("address");

								if (dataFromRequest != null && dataFromState != null) {
									dataFromRequest = dataFromRequest.replace(".", "");
									dataFromState = dataFromState.replace(".", "");
									if (dataFromRequest.equalsIgnoreCase(dataFromState)) {
										String typeFromRequest = item.getString("type");
										if (typeFromRequest != null && typeFromRequest.equalsIgnoreCase("PV")) {
											state = item.getString("state");
											break;
										}
									}
								}
							}
						}

						if (state != null) {
							String[] parts = state.split(":");
							if (parts.length == 2 && parts[0].length() == 2) {
								int t = 0;
								t = Integer.parseInt(parts[0], 16);
								if (t == 0xFF) {
									state = "?";
								} else if ((t & 0x40) != 0) {
									state = "open";
								} else if (t == 0) {
									state = "closed";
								} else {
									state = "?";
								}
							} else {
								state = "?";
							}
						} else {
							state = "?";
						}

						result.put(deviceData.get("stateDevice"), state);
					} else if ("HM".equals(deviceData.get("type").toUpperCase())) {
						boolean isFHT = false;
						state = "?";

						for (int i = 0; i < jsonData.length(); i++) {
							item = jsonData.getJSONObject(i);
							if (item.has("adr")) {
								dataFromRequest = item.getString("adr");
								dataFromState = deviceData.get("address");

								if (dataFromRequest != null && dataFromState != null) {
									dataFromRequest = dataFromRequest.replace(".", "");
									dataFromState = dataFromState.replace(".", "");
									if (dataFromRequest.equalsIgnoreCase(dataFromState)) {
										String typeFromRequest = item.getString("type");
										if (typeFromRequest != null && typeFromRequest.equalsIgnoreCase("HM")) {
											String dataStr = deviceData.get("data");
											if (dataStr != null && !dataStr.equalsIgnoreCase("heater")) {
												state = item.getString("state");
												break;
											}

										} else if (typeFromRequest != null && typeFromRequest.equalsIgnoreCase("HMFHT")) {
											String dataStr = deviceData.get("data");
											if (dataStr != null && dataStr.equalsIgnoreCase("heater")) {
												state = item.getString("state");
												isFHT = true;
												break;
											}
										}
									}
								}
							}
						}

						if (state != null) {
							String[] parts;
							String channle;
							// Heater states are read per channel from the state device suffix,
							// with "T" when the name does not split into exactly two parts.
							if (isFHT) {
								String stateDevice = deviceData.get("stateDevice");
								parts = stateDevice.split(":");
								if (parts.length == 2) {
									channle = parts[1];
									state = HM.parseFHTState(channle, state);
								} else {
									channle = "T";
									state = HM.parseFHTState(channle, state);
								}
							} else {
								String stateDevice = deviceData.get("stateDevice");
								String device = deviceData.get("data");
								state = HM.parseState(device, stateDevice, state);
							}
						} else {
							state = "?";
						}

						result.put(deviceData.get("stateDevice"), state);

					} else if ("RV".equals(deviceData.get("type").toUpperCase())) {
						state = null;

						for (int i = 0; i < jsonData.length(); i++) {
							item = jsonData.getJSONObject(i);
							if (item.has("adr")) {
								dataFromRequest = item.getString("adr");
								dataFromState = deviceData.get("address");

								if (dataFromRequest != null && dataFromState != null) {
									dataFromRequest = dataFromRequest.replace(".", "");
									dataFromState = dataFromState.replace(".", "");
									if (dataFromRequest.equals(dataFromState)) {
										String typeFromRequest = item.getString("type");
										if (typeFromRequest != null && typeFromRequest.equalsIgnoreCase("RV")) {
											state = item.getString("state");
											break;
										}
									}
								}
							}
						}

						if (state != null) {
							String totalState = "?";
							String ampereState = "?";

							String[] parts = state.split(":");
							if (parts.length == 3) {
								try {
									int t = Integer.parseInt(parts[0], 16);
									state = String.format(Locale.US, "%.1f", t / 10.0f);
								} catch (NumberFormatException e) {
									if (logger != null) {
										logger.error("Parse Sensor Status: can not convert " + state, e);
									}
									return null;
								}
								try {
									int t = Integer.parseInt(parts[1], 16);
									totalState = String.format(Locale.US, "%.2f", t / 100.0f);
								} catch (NumberFormatException e) {
									if (logger != null) {
										logger.error("Parse Sensor Status: can not convert " + state, e);
									}
									return null;
								}
								try {
									String s = parts[2].substring(0, 2);
									int t = Integer.parseInt(s, 16);
									float ft = t * 100.0f;

									s = parts[2].substring(2);
									t = Integer.parseInt(s, 16);
									ft = (ft + t) / 100.0f;

									ampereState = String.format(Locale.US, "%.2f", ft);
								} catch (NumberFormatException e) {
									if (logger != null) {
										logger.error("Parse Sensor Status: can not convert " + state, e);
									}
									return null;
								}
							}

							String stateDevice = deviceData.get("stateDevice");
							if (stateDevice.contains(":")) {
								parts = deviceData.get("stateDevice").split(":");
							}

							if (parts.length == 2) {
								String part1 = parts[1];
								if ("total".equals(part1)) {
									state = totalState;
								} else if ("ampere".equals(part1)) {
									state = ampereState;
								}
							}
						} else {
							state = "?";
						}

						result.put(deviceData.get("stateDevice"), state);
					} else if ("HE".equals(deviceData.get("type").toUpperCase())) {
						state = null;

						for (int i = 0; i < jsonData.length(); i++) {
							item = jsonData.getJSONObject(i);
							if (item.has("adr")) {
								dataFromRequest = item.getString("adr");
								dataFromState = deviceData.get("address");

								if (dataFromRequest != null && dataFromState != null) {
									dataFromRequest = dataFromRequest.replace(".", "");
									dataFromState = dataFromState.replace(".", "");
									if (dataFromRequest.equalsIgnoreCase(dataFromState)) {
										String typeFromRequest = item.getString("type");
										if (typeFromRequest != null && typeFromRequest.equalsIgnoreCase("HE")) {
											state = item.getString("state");
											break;
										}
									}
								}
							}
						}

						if (state != null) {
							String[] parts = state.split(":");
							if (parts.length == 2 && parts[0].length() == 2) {
								int t = 0;
								t = Integer.parseInt(parts[0], 16);
								if (t == 0x2) {
									state = "on";
								} else if (t == 0x1) {
									state = "off";
								} else {
									state = "?";
								}
							} else {
								state = "?";
							}
						} else {
							state = "?";
						}

						result.put(deviceData.get("stateDevice"), state);
					} else if ("EO".equalsIgnoreCase(deviceData.get("type").toUpperCase())) {
						state = null;

						for (int i = 0; i < jsonData.length(); i++) {
							item = jsonData.getJSONObject(i);
							if (item.has("adr")) {
								dataFromRequest = item.getString("adr");
								dataFromState = deviceData.get("address");

								if (dataFromRequest != null && dataFromState != null) {
									dataFromRequest = dataFromRequest.replace(".", "");
									dataFromState = dataFromState.replace(".", "");
									if (dataFromRequest.equalsIgnoreCase(dataFromState)) {
										String typeFromRequest = item.getString("type");
										if (typeFromRequest != null && typeFromRequest.equalsIgnoreCase("EO")) {
											state = item.getString("state");
											break;
										}
									}
								}
							}
						}

						if (state != null) {
							Map<String, String> parts = EO.parseStatus(state);
							if (parts != null && parts.size() > 0) {
								state = parts.get(deviceData.get("data"));
								if (state == null || state.length() <= 0) {
									state = "?";
								}
							} else {
								state = "?";
							}
						} else {
							state = "?";
						}

						result.put(deviceData.get("stateDevice"), state);
					} else if ("PE".equalsIgnoreCase(deviceData.get("type").toUpperCase())) {
						state = null;
						String adr = deviceData.get("address");
						if (adr != null) {
							for (int i = 0; i < jsonData.length(); i++) {
								item = jsonData.getJSONObject(i);
								if (item.has("type") && item.getString("type").equalsIgnoreCase("PE")) {
									if (item.has("adr") && adr.equalsIgnoreCase(item.getString("adr"))) {
										if (item.has("state")) {
											state = item.getString("state");
											break;
										}
									}
								}
							}
						}

						if (state != null) {
							Map<String, String> s = PE.parseStatus(state);
							String[] parts = deviceData.get("stateDevice").split(":");
							if (parts.length == 2) {
								state = s.get(parts[1]);
								if (state == null) {
									state = s.get("");
								}
							} else {
								state = s.get("");
							}

							if (state == null) {
								state = "?";
							}
						} else {
							state = "?";
						}

						result.put(deviceData.get("stateDevice"), state);
					}
				}
			} else {
				// An empty listing makes the whole result null, which getStates reports as a
				// failed update.
				return null;
			}
		} catch (JSONException e) {
			// This also covers getString on an item without "type" or "state", which abandons the
			// whole listing.
			if (logger != null) {
				logger.error("Cannot parse JSON data.", e);
			}
			return null;
		} catch (UnsupportedEncodingException e) {
			if (logger != null) {
				logger.error("Cannot parse JSON data.", e);
			}
			return null;
		}
		return result;
	}

	/**
	 * Runs one command end to end. The Device travels as the "device" parameter; its type selects
	 * a builder (FS20 through ML compare case-sensitively apart from the variable types, IN onward
	 * ignore case), and any other type falls back to the Command's raw code via sendCode. A null
	 * URL, a missing code or no HTTP reply yields a failed event; any reply body counts as
	 * success, since unlike registElement it is not checked for {XC_SUC}. device.type must be
	 * non-null.
	 */
	@Override
	public synchronized ExecuteCommandResultEvent sendCommand(Command command) {

		// Cleared first so predictions left by an earlier command cannot reach this event.
		command_state_buffer.clear();
		Device device = (Device) command.getParameter("device");
		if (device == null) {
			if (logger != null) {
				logger.warn("device is null");
			}

			ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this,
					false, command, "device is null");
			return event;
		}

		String url = null;
		if ("FS20".equals(device.type)) {
			url = sendFS20(command.getFunction(), device.address);
		} else if ("IT".equals(device.type)) {
			url = sendIT(command.getFunction(), device.address);
		} else if ("ELRO".equals(device.type)) {
			url = sendELRO(command.getFunction(), device.address);
		} else if ("FHT80B".equals(device.type)) {
			url = sendFHT80b(command.getFunction(), device.address);
		} else if (device.type.equalsIgnoreCase("EVENT")
				|| device.type.equalsIgnoreCase("ONOFF")
				|| device.type.equalsIgnoreCase("INT")
				|| device.type.equalsIgnoreCase("FLOAT")
				|| device.type.equalsIgnoreCase("STRING")) {
			url = sendSysVar(command.getFunction(), device.type, device.address);
		} else if ("KOPP".equals(device.type)) {
			url = sendKopp(command.getFunction(), device.data, device.address);
		} else if ("HE".equals(device.type)) {
			url = sendHE(command.getFunction(), device.address);
		} else if ("KL".equals(device.type)) {
			url = sendKL(command.getFunction(), device.address);
		} else if ("IA".equals(device.type)) {
			url = sendInsta(command.getFunction(), device.address);
		} else if ("RC".equals(device.type)) {
			url = sendRC(command.getFunction(), device.data, device.address);
		} else if ("LEDS".equals(device.type)) {
			url = sendLED(command.getFunction(), device.address);
		} else if ("SIAUG".equals(device.type)) {
			url = sendSIAUG(command.getFunction(), device.data, device.address);
		} else if ("L2".equals(device.type)) {
			url = sendLED2(command, command.getFunction(), device.address);
		} else if ("WA".equals(device.type)) {
			url = sendEWFS(command.getFunction(), device.address);
		} else if ("HM".equals(device.type)) {
			url = sendHM(command.getFunction(), device.data, device.address);
		} else if ("FIW55".equals(device.type)) {
			url = sendFIW55(command.getFunction(), device.address);
		} else if ("ML".equals(device.type)) {
			url = sendJalsavikLED(command.getFunction(), device.address, command);
		} else if ("IN".equalsIgnoreCase(device.type)) {
			// The "channel" parameter may be absent; only "lamella" changes the IN command.
			String channel = (String) command.getParameter("channel");
			url = sendInternorm(command.getFunction(), device.address, channel);
		} else if ("AN".equalsIgnoreCase(device.type)) {
			url = sendAvidsen(command.getFunction(), device.address, device.data);
		} else if ("EO".equalsIgnoreCase(device.type)) {
			url = sendEnOcean(command.getFunction(), device.address, device.data);
		} else if ("PE".equalsIgnoreCase(device.type)) {
			url = sendPCA(command.getFunction(), device.address);
		} else if ("MC".equalsIgnoreCase(device.type)) {
			url = sendMultiComfor(command.getFunction(), device.address);
		} else if ("ER".equalsIgnoreCase(device.type)) {
			// The key for ER predictions is "<location>.<device>", completed with ":state" by the
			// builder.
			url = sendElero(command.getFunction(), device.address, command.getLocation() + "." + command.getDevice());
		} else if ("CR".equalsIgnoreCase(device.type)) {
			url = sendRSL(command.getFunction(), device.address);
		} else if ("DY".equalsIgnoreCase(device.type)) {
			url = sendDooya(command.getFunction(), device.address);
		} else {
			// Types without a builder are sent as raw codes; without a code no request is made.
			String code = command.getCode();
			if (code == null || code.equals("")) {
				if (logger != null) {
					logger.warn("ir codes not exist");
				}

				ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(
						this, false, command, "ir codes not exist");
				return event;
			}
			url = sendCode(code, device);
		}

		if (url == null) {
			if (logger != null) {
				logger.debug("aio gateway send command url error");
			}
			ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this,
					false, command, "aio gateway send command url is null");
			return event;
		}

		// XC_PASS goes last so it follows whatever query string the builder produced.
		if (password != null && !password.equals("") && !password.toLowerCase().equalsIgnoreCase("null")) {
			url = url + "&XC_PASS=" + password;
		}

		byte[] result = sendHttpSynRequest(HttpClient.HttpRequestType.GET, url, null, user, password, null);
		if (result == null) {
			if (logger != null) {
				logger.debug("aio gateway send command error");
			}
			ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this,
					false, command, "aio gateway send command error");
			return event;
		}
		
		if (logger != null) {
			logger.debug("aio gateway send command response: " + new String(result));
		}
		ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this,
				true, command, null);
		
		// Predictions are copied only on success; after a failed request they stay in the buffer
		// until the next clear.
		for (Map.Entry<String, String> entry : command_state_buffer.entrySet()) {
			event.setState(entry.getKey(), entry.getValue());
		}
		
		return event;
	}

	/**
	 * Picks a registration URL by element type (the first five compare case-sensitively, the rest
	 * ignore case, and unknown types use the general form) and returns true only if the reply
	 * contains {XC_SUC}; no reply gives false. element.type must be non-null.
	 */
	public synchronized boolean registElement(Device element, Map<String, String> parameters, boolean isRegist) {
		String url = null;
		if ("FS20".equals(element.type)) {
			url = registFS20(element.address, parameters, isRegist);
		} else if ("IT".equals(element.type)) {
			url = registIT(element.address, parameters, isRegist);
		} else if ("WS300".equals(element.type)) {
			url = registWS300(element.address, parameters, isRegist);
		} else if ("SIAU".equals(element.type)) {
			url = registSIAU(element.address, parameters, isRegist);
		} else if ("AMIS".equals(element.type)) {
			url = registAMIS(element.address, parameters, isRegist);
		} else if (element.type.equalsIgnoreCase("ELV Ferraris") || element.type.equalsIgnoreCase("ELV Plug") || element.type.equalsIgnoreCase("ELV")) {
			url = registELV(element.address, parameters, isRegist);
		} else if (element.type.equalsIgnoreCase("EVENT")
				|| element.type.equalsIgnoreCase("ONOFF")
				|| element.type.equalsIgnoreCase("INT")
				|| element.type.equalsIgnoreCase("FLOAT")
				|| element.type.equalsIgnoreCase("STRING")) {
			url = registSysVar(element.type, element.address, parameters, isRegist);
		} else if (element.type.equalsIgnoreCase("RC")) {
			url = registRC(element.address, parameters, isRegist);
		} else if (element.type.equalsIgnoreCase("KOPP")) {
			url = registKOPP(element.address, parameters, isRegist);
		} else if (element.type.equalsIgnoreCase("FHT80b")) {
			url = registFHT80b(element.address, parameters, isRegist);
		} else if (element.type.equalsIgnoreCase("HE")) {
			url = registHE(element.address, parameters, isRegist);
		} else if (element.type.equalsIgnoreCase("HM")) {
			url = registHM(element.address, parameters, isRegist);
		} else {
			url = registGeneral(element.type, element.address, parameters, isRegist);
		}

		if (url == null) {
			return false;
		}

		if (password != null && !password.equals("") && !password.toLowerCase().equalsIgnoreCase("null")) {
			url = url + "&XC_PASS=" + password;
		}

		byte[] result = sendHttpSynRequest(HttpClient.HttpRequestType.GET, url, null, user, password, null);

		if (result == null) {
			return false;
		}

		String data = new String(result);
		if (data.contains("{XC_SUC}")) {
			return true;
		}

		return false;
	}

	/**
	 * Parameters are ignored; isRegist alone chooses AddSensor or DelSensor.
	 */
	private String registRC(String address, Map<String, String> parameters, boolean isRegist) {
		String strUrl;
		strUrl = String.format("http://%s:%s/command?XC_FNC=%s&type=RC&adr=%s", ipAddress, port, (isRegist ? "AddSensor" : "DelSensor"), address);
		return strUrl;
	}

	/**
	 * Identifies the variable by id rather than adr; only registration adds the type and the
	 * non-empty parameters, in the map's iteration order. INT, address "7" and {value=3} give
	 * "XC_FNC=SetVar&id=7&type=INT&value=3".
	 */
	protected String registSysVar(String type, String address, Map<String, String> parameters, boolean isRegist) {
		String strUrl;
		String value;
		strUrl = String.format("http://%s:%s/command?XC_FNC=%s&id=%s", ipAddress, port, (isRegist ? "SetVar" : "DelVar"), address);
		if (isRegist) {
			strUrl += "&type=" + type;
			if (parameters != null && !parameters.isEmpty()) {
				for (Map.Entry<String, String> parameter : parameters.entrySet()) {
					value = parameter.getValue();
					if (value != null && !value.equals("")) {
						strUrl += "&" + parameter.getKey() + "=" + value;
					}
				}
			}
		}

		return strUrl;
	}

	/**
	 * The URL uses fixed type 02 and adr 01; the address argument does not enter it, and non-empty
	 * parameters are appended only when registering.
	 */
	protected String registELV(String address, Map<String, String> parameters, boolean isRegist) {
		String strUrl;
		String value;
		strUrl = String.format("http://%s:%s/command?XC_FNC=%s&type=02&adr=01", ipAddress, port, (isRegist ? "AddMeter" : "DelMeter"));
		if (isRegist && parameters != null && !parameters.isEmpty()) {
			for (Map.Entry<String, String> parameter : parameters.entrySet()) {
				value = parameter.getValue();
				if (value != null && !value.equals("")) {
					strUrl += "&" + parameter.getKey() + "=" + value;
				}
			}
		}
		return strUrl;
	}

	/**
	 * Uses the same meter functions as registELV but with type 01 and the given address;
	 * parameters are ignored.
	 */
	protected String registAMIS(String address, Map<String, String> parameters, boolean isRegist) {
		String strUrl;
		strUrl = String.format("http://%s:%s/command?XC_FNC=%s&type=01&adr=%s", ipAddress, port, (isRegist ? "AddMeter" : "DelMeter"), address);
		return strUrl;
	}

	/**
	 * Uses lowercase addSIAU and delSIAU; non-empty parameters follow only when registering.
	 */
	protected String registSIAU(String address, Map<String, String> parameters, boolean isRegist) {
		String strUrl;
		String value;
		strUrl = String.format("http://%s:%s/command?XC_FNC=%s&adr=%s", ipAddress, port, (isRegist ? "addSIAU" : "delSIAU"), address);
		if (isRegist && parameters != null && !parameters.isEmpty()) {
			for (Map.Entry<String, String> parameter : parameters.entrySet()) {
				value = parameter.getValue();
				if (value != null && !value.equals("")) {
					strUrl += "&" + parameter.getKey() + "=" + value;
				}
			}
		}

		return strUrl;
	}

	/**
	 * WS300 sensors use the shared AddSensor and DelSensor form; parameters are ignored.
	 */
	protected String registWS300(String address, Map<String, String> parameters, boolean isRegist) {
		String strUrl;
		strUrl = String.format("http://%s:%s/command?XC_FNC=%s&type=WS300&adr=%s", ipAddress, port, (isRegist ? "AddSensor" : "DelSensor"), address);
		return strUrl;
	}

	protected String registIT(String address, Map<String, String> parameters, boolean isRegist) {
		String strUrl;
		strUrl = String.format("http://%s:%s/command?XC_FNC=%s&type=IT&adr=%s", ipAddress, port, (isRegist ? "AddSensor" : "DelSensor"), address);
		return strUrl;
	}

	/**
	 * The URL carries no address; non-empty parameters are appended for both adding and deleting.
	 */
	protected String registFHT80b(String address, Map<String, String> parameters, boolean isRegist) {
		String strUrl;
		String value;
		strUrl = String.format("http://%s:%s/command?XC_FNC=%s", ipAddress, port, (isRegist ? "AddFHT80b" : "DelFHT80b"));
		if (parameters != null && !parameters.isEmpty()) {
			for (Map.Entry<String, String> parameter : parameters.entrySet()) {
				value = parameter.getValue();
				if (value != null && !value.equals("")) {
					strUrl += "&" + parameter.getKey() + "=" + value;
				}
			}
		}
		return strUrl;
	}

	protected String registFS20(String address, Map<String, String> parameters, boolean isRegist) {
		String strUrl;
		strUrl = String.format("http://%s:%s/command?XC_FNC=%s&type=FS20&adr=%s", ipAddress, port, (isRegist ? "AddSensor" : "DelSensor"), address);
		return strUrl;
	}

	/**
	 * Cuts the address to four characters, matching the four-character comparison used for KOPP
	 * states.
	 */
	protected String registKOPP(String address, Map<String, String> parameters, boolean isRegist) {
		String strUrl;

		if (address.length() > 4) {
			address = address.substring(0, 4);
		}

		strUrl = String.format("http://%s:%s/command?XC_FNC=%s&type=KOPP&adr=%s", ipAddress, port, (isRegist ? "AddSensor" : "DelSensor"), address);
		return strUrl;
	}

	protected String registHE(String address, Map<String, String> parameters, boolean isRegist) {
		String strUrl;
		strUrl = String.format("http://%s:%s/command?XC_FNC=%s&type=HE&adr=%s", ipAddress, port, (isRegist ? "AddSensor" : "DelSensor"), address);
		return strUrl;
	}

	protected String registHM(String address, Map<String, String> parameters, boolean isRegist) {
		String strUrl;
		strUrl = String.format("http://%s:%s/command?XC_FNC=%s&type=HM&adr=%s", ipAddress, port, (isRegist ? "AddSensor" : "DelSensor"), address);
		return strUrl;
	}

	/**
	 * Fallback for any other type: the type is upper-cased into the URL and non-empty parameters
	 * follow for both adding and deleting.
	 */
	private String registGeneral(String type, String address, Map<String, String> parameters, boolean isRegist) {

		String strUrl;
		String value;
		strUrl = String.format("http://%s:%s/command?XC_FNC=%s&type=%s&adr=%s", ipAddress, port, (isRegist ? "AddSensor" : "DelSensor"), type.toUpperCase(), address);
		if (parameters != null && !parameters.isEmpty()) {
			for (Map.Entry<String, String> parameter : parameters.entrySet()) {
				value = parameter.getValue();
				if (value != null && !value.equals("")) {
					strUrl += "&" + parameter.getKey() + "=" + value;
				}
			}
		}
		return strUrl;
	}

}
