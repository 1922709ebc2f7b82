/*
 * Controls an XS1 gateway over HTTP. sendCommand sends a set_state_actuator request carrying
 * either a function number from 1 to 4 or a value rounded to tens, and the response is ignored.
 * getStates fetches the actuator and sensor lists and reads each requested device's numeric value
 * by its 1-based address. getStateArray unwraps the "data(...)" callback wrapper around the JSON.
 * Unlike the other gateways, these methods are not synchronized.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways;

import com.jalsavik.aiocore.Command;
import com.jalsavik.aiocore.ExecuteCommandResultEvent;
import com.jalsavik.aiocore.UpdateStatesResultEvent;
import com.jalsavik.aiocore.device.Device;
import com.jalsavik.aiocore.logger.LoggerFactory;
import com.jalsavik.aiocore.transmission.http.HttpClient;
import com.jalsavik.aiocore.transmission.http.HttpClientFactory;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class XS1 extends Gateway implements StateDevice {

	public XS1(HttpClientFactory httpFactory, LoggerFactory loggerFactory) {
		if (httpFactory != null)
			httpClient = httpFactory.getHttpClient(HttpClientFactory.HttpClientType.DEFAULT);

		if (loggerFactory != null)
			logger = loggerFactory.getLogger(LoggerFactory.LoggerType.DEFAULT, XS1.class);
	}

	@Override
	public ExecuteCommandResultEvent sendCommand(Command command) {
		// The success flag is whatever sendHttpRequestIgnoreResponse returns for the built URL.
		Device device = (Device) command.getParameter("device");
		boolean success = executeCommand(device.address, command.getFunction(), command);
		ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, success, command, null);
		return event;
	}

	private boolean executeCommand(String address, String command, Command cmd) {
		String url = String.format("http://%s:%s/control?callback=data&cmd=set_state_actuator&number=%s", ipAddress,
				port, address);
		StringBuilder sbUrl = new StringBuilder(url);

		// The strings "1" to "4" are sent as function numbers, and anything else is parsed as an
		// integer level.
		if ("1".equals(command)) {
			sbUrl.append("&function=1");
		} else if ("2".equals(command)) {
			sbUrl.append("&function=2");
		} else if ("3".equals(command)) {
			sbUrl.append("&function=3");
		} else if ("4".equals(command)) {
			sbUrl.append("&function=4");
		} else {
			// round the value to the nearest step of 10
			int val = Integer.parseInt(command);
			if (val > 95) {
				sbUrl.append("&value=100");
			} else if (val > 85) {
				sbUrl.append("&value=90");
			} else if (val > 75) {
				sbUrl.append("&value=80");
			} else if (val > 65) {
				sbUrl.append("&value=70");
			} else if (val > 55) {
				sbUrl.append("&value=60");
			} else if (val > 45) {
				sbUrl.append("&value=50");
			} else if (val > 35) {
				sbUrl.append("&value=40");
			} else if (val > 25) {
				sbUrl.append("&value=30");
			} else if (val > 15) {
				sbUrl.append("&value=20");
			} else if (val > 5) {
				sbUrl.append("&value=10");
			} else {
				sbUrl.append("&value=0");
			}
		}

		boolean success = sendHttpRequestIgnoreResponse(HttpClient.HttpRequestType.GET, sbUrl.toString(), null, user,
				password, null);
		return success;

	}

	/**
	 * Both lists are fetched on every call. If either one is missing, the call reports success
	 * with an empty map.
	 */
	public UpdateStatesResultEvent getStates(List<Map<String, String>> states) {
		Map<String, String> result = new HashMap<String, String>();

		try {
			JSONArray actuators = getStateArray("actuator");
			JSONArray sensors = getStateArray("sensor");
			if (actuators == null || sensors == null) {
				UpdateStatesResultEvent event = new UpdateStatesResultEvent(this, true, null, result);
				return event;
			}

			// Entries with no stateDevice or address, or with an address that is not an integer,
			// are skipped and get no "?" entry.
			for (Map<String, String> deviceData : states) {
				JSONArray list = actuators;
				String stateDevice = deviceData.get("stateDevice");
				if (stateDevice == null)
					continue;

				String address = deviceData.get("address");
				if (address == null)
					continue;
				int adr = 0;
				try {
					adr = Integer.valueOf(address);
				} catch (NumberFormatException e) {
					continue;
				}

				String data = deviceData.get("data");
				if (data != null && data.equalsIgnoreCase("sensor"))
					list = sensors;

				// Addresses are 1-based, so address 3 reads index 2. An address of 0 or less gives
				// a negative index, and the resulting JSONException turns the whole call into a
				// failure.
				int index = adr - 1;
				if (index >= list.length())
					continue;

				JSONObject item = list.getJSONObject(index);
				if (!item.has("value"))
					continue;
				// The value is formatted as a double, so 21 is reported as "21.0".
				double state = item.getDouble("value");
				result.put(stateDevice, Double.toString(state));
			}
			UpdateStatesResultEvent event = new UpdateStatesResultEvent(this, true, null, result);
			return event;
		} catch (JSONException e) {
			if (logger != null)
				logger.warn("get xs1 states error", e);
			UpdateStatesResultEvent event = new UpdateStatesResultEvent(this, false, "parse data return error", result);
			return event;
		} catch (UnsupportedEncodingException e) {
			if (logger != null)
				logger.warn("get xs1 states error", e);
			UpdateStatesResultEvent event = new UpdateStatesResultEvent(this, false, "get state error", result);
			return event;
		}
	}

	/**
	 * The list type forms the command name, so "actuator" requests get_list_actuators. The reply
	 * must begin with "data" and holds an object keyed by the same type.
	 */
	private JSONArray getStateArray(String type) throws UnsupportedEncodingException, JSONException {

		if (type == null || type.length() <= 0)
			return null;

		String url = String.format("http://%s:%s/control?callback=data&cmd=get_list_%ss", ipAddress, port, type);

		byte[] rsp = sendHttpSynRequest(HttpClient.HttpRequestType.GET, url, null, user, password, null);
		if (rsp == null)
			return null;
		String response = new String(rsp, "UTF-8").trim();

		if (!response.startsWith("data"))
			return null;

		// strip the "data(...)" callback wrapper
		response = response.substring(5, response.length() - 1);
		if (logger != null)
			logger.debug("response:\n" + response);

		JSONTokener toker = new JSONTokener(response);
		JSONObject obj = new JSONObject(toker);
		if (!obj.has(type))
			return null;

		return obj.getJSONArray(type);

	}
}
