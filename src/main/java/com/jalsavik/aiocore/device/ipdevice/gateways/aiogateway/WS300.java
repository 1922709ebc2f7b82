package com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway;

import com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway.push.AioPushException;
import com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway.push.AioPushState;

import java.util.Locale;

public class WS300 {

	public static final String DEFAULT_TYPE = "WS300";

	public enum Channel {

		Temp("temp"), Hum("hum"), Wind("wind"), Rain("rain"), Default("");

		public final String name;

		private Channel(String name) {
			this.name = name;
		}

	}

	/**
	 * <p>
	 * Resolve the push data.
	 * <p>
	 * The data is a hex string: 2 characters address, followed by 4
	 * characters each for temperature (signed, in 1/10), humidity (in 1/10),
	 * wind and rain. Only temperature and humidity are added as states.
	 * 
	 * @param data
	 *            the pushed hex string
	 * 
	 * @return the resolved push state
	 * 
	 * @throws AioPushException
	 *             if data is null, too short or carries no temperature and
	 *             humidity
	 */
	public static AioPushState[] resolvePushState(String data) throws AioPushException {
		if (data == null) {
			AioPushException e = new AioPushException("argument data is null");
			e.fillInStackTrace();
			throw e;
		}

		if (data.length() < 6) {
			AioPushException e = new AioPushException("argument data(" + data + ") format is invalid");
			e.fillInStackTrace();
			throw e;
		}

		String adr = null;
		String state = null;
		String state2 = null;

		int temp = 0;
		int hum = 0;
		int wind = 0;
		int rain = 0;

		adr = data.substring(0, 2).toLowerCase();

		// The four hex digits are parsed as an unsigned value of 0 to 65535, and the short cast
		// turns it into a signed 16-bit value, so "FF9C" gives -100, which is -10.0.
		temp = Integer.parseInt(data.substring(2, 6), 16);
		short temps = (short) temp;
		// Locale.US keeps the decimal point a dot whatever the default locale is, so "00EB" is
		// formatted as "23.5".
		state = String.format(Locale.US, "%.1f", (float) (temps / 10.0));

		// Humidity is only read when its four digits are fully present. With a length from 6 to 9,
		// temperature is the only state.
		if (data.length() >= 10) {
			hum = Integer.parseInt(data.substring(6, 10), 16);
			state2 = String.format(Locale.US, "%.1f", (float) (hum / 10.0));
		}

		// Wind and rain are parsed so that malformed digits still throw NumberFormatException, but
		// they are never added as states.
		if (data.length() >= 18) {
			wind = Integer.parseInt(data.substring(10, 14), 16);
			rain = Integer.parseInt(data.substring(14, 18), 16);
		}

		// A reading of zero for both temperature and humidity counts as no data, even if it is a
		// real 0.0 reading.
		if (temp == 0 && hum == 0) {
			state = null;
			state2 = null;
		}

		if (state == null && state2 == null) {
			AioPushException e = new AioPushException("argument data(" + data + ") format is not supported");
			e.fillInStackTrace();
			throw e;
		}

		// The result always holds exactly one state, for the address taken from the first two hex
		// digits in lower case.
		AioPushState[] r = new AioPushState[1];
		AioPushState s = new AioPushState(DEFAULT_TYPE, adr, data);
		if (state != null) {
			s.addState(Channel.Temp.name, state);
		}
		if (state2 != null) {
			s.addState(Channel.Hum.name, state2);
		}

		r[0] = s;

		return r;
	}
}
