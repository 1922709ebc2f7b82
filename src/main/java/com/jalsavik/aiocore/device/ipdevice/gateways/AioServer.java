/*
 * Talks to a task planner HTTP service. sendCommand checks that the command carries a device with
 * data, a function and an address, sends one GET built from them, and reports success whenever any
 * body comes back. getStates fetches all states in one GET, parses the JSON, and maps each
 * requested ASD state to the Active flag at response[data][address]. Both methods are synchronized
 * and report failure through result events. Null factories leave the HTTP client and logger unset,
 * which is why every log call is null-checked.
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

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AioServer extends Gateway implements StateDevice {

	public AioServer(HttpClientFactory httpFactory, LoggerFactory loggerFactory) {
		if (httpFactory != null) {
			httpClient = httpFactory.getHttpClient(HttpClientFactory.HttpClientType.DEFAULT);
		}
		if (loggerFactory != null) {
			// The logger is requested for AIOGateway, not this class, so its messages appear under
			// that name.
			logger = loggerFactory.getLogger(LoggerFactory.LoggerType.DEFAULT, AIOGateway.class);
		}
	}

	@Override
	public synchronized ExecuteCommandResultEvent sendCommand(Command command) {

		// The target device comes from the command parameter named device; any other type stored
		// there makes the cast throw ClassCastException.
		Device device = (Device) command.getParameter("device");

		if (device == null) {
			if (logger != null) {
				logger.warn("device is null");
			}
			ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, false, command,
					"device is null");
			return event;
		}

		String data = device.data;

		if ((data == null) || (data.length() <= 0)) {
			if (logger != null) {
				logger.warn("device data is null");
			}
			ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, false, command,
					"device data is null");
			return event;
		}

		String cmd = command.getFunction();

		if ((cmd == null) || (cmd.length() <= 0)) {
			if (logger != null) {
				logger.warn("device cmd is null");
			}
			ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, false, command,
					"device cmd is null");
			return event;
		}

		String addr = device.address;

		if ((addr == null) || (addr.length() <= 0)) {
			if (logger != null) {
				logger.warn("device addr is null");
			}
			ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, false, command,
					"device addr is null");
			return event;
		}

		// With data lights, function on and address 3, this gives the path
		// /taskplanner/lights?cmd=on&id=3 on ipAddress:port; the values are inserted unchanged.
		String strUrl = String.format("http://%s:%s/taskplanner/%s?cmd=%s&id=%s", ipAddress, port,
				data, cmd, addr);

		// Only a null result counts as failure; the body is never read.
		byte[] result = sendHttpSynRequest(HttpClient.HttpRequestType.GET, strUrl, null, user, password, null);

		if (result == null) {
			if (logger != null) {
				logger.debug("aio server send command error");
			}
			ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, false, command,
					"aio server send command error");
			return event;
		}

		ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, true, command, null);
		return event;
	}

	public synchronized UpdateStatesResultEvent getStates(List<Map<String, String>> states) {

		Map<String, String> ret = new HashMap<String, String>();

		// A null list fails with an empty map. An empty list still sends the request and succeeds
		// with an empty map.
		if (states == null) {
			UpdateStatesResultEvent event = new UpdateStatesResultEvent(this, false,
					"data is empty", ret);
			return event;
		}

		try {

			JSONObject response = getTaskplannerStates();

			if (response == null) {
				if (logger != null) {
					logger.debug("aio server get states error");
				}
				UpdateStatesResultEvent event = new UpdateStatesResultEvent(this, false,
						"aio server get states error", ret);
				return event;
			}

			ret = handleTaskplannerStates(response, states);

			UpdateStatesResultEvent event = new UpdateStatesResultEvent(this, true, "success", ret);
			return event;

		} catch (UnsupportedEncodingException e) {
			if (logger != null) {
				logger.debug("aio server get states error", e);
			}
			UpdateStatesResultEvent event = new UpdateStatesResultEvent(this, false,
					"aio server get states error", ret);
			return event;
		} catch (JSONException e) {
			if (logger != null) {
				logger.debug("aio server get states error", e);
			}
			UpdateStatesResultEvent event = new UpdateStatesResultEvent(this, false,
					"aio server get states error", ret);
			return event;
		}

	}

	private JSONObject getTaskplannerStates() throws UnsupportedEncodingException, JSONException {

		String strUrl = String.format("http://%s:%s/taskplanner/states?cmd=getall", ipAddress, port);

		byte[] r = sendHttpSynRequest(HttpClient.HttpRequestType.GET, strUrl, null, user, password, null);

		if (r == null) {
			if (logger != null) {
				logger.debug("aio server get state error");
			}
			return null;
		}

		// The body is decoded as UTF-8 and must be one JSON object; malformed text or a top-level
		// array raises JSONException.
		String s = new String(r, "UTF-8");
		JSONTokener tokener = new JSONTokener(s);
		JSONObject obj = new JSONObject(tokener);

		return obj;
	}

	/**
	 * Each state map needs stateDevice, a type of ASD in any case, data and address, or it is
	 * skipped. Example: {stateDevice: s1, type: asd, data: rooms, address: 7} checked against
	 * {rooms: {7: {Active: true}}} gives s1 -> true.
	 */
	private Map<String, String> handleTaskplannerStates(JSONObject response,
			List<Map<String, String>> states) throws UnsupportedEncodingException {

		Map<String, String> result = new HashMap<String, String>();

		for (Map<String, String> state : states) {

			String stateDevice = state.get("stateDevice");

			if (stateDevice == null)
				continue;

			String type = state.get("type");

			if ((type == null) || (type.length() <= 0))
				continue;

			if (!type.equalsIgnoreCase("ASD"))
				continue;

			String data = state.get("data");

			if ((data == null) || (data.length() <= 0))
				continue;

			String address = state.get("address");

			if ((address == null) || (address.length() <= 0))
				continue;

			try {

				if (!response.has(data))
					continue;

				JSONObject list = response.getJSONObject(data);

				if (!list.has(address))
					continue;

				JSONObject item = list.getJSONObject(address);

				if (!item.has("Active"))
					continue;

				boolean active = item.getBoolean("Active");

				// If two states share a stateDevice name, the last match wins.
				result.put(stateDevice, Boolean.toString(active));

			} catch (JSONException e) {
			}

		}

		return result;
	}
}
