/*
 * Sends commands to a Vera gateway as HTTP GET lu_action requests, and reads device states from
 * its lu_status2 JSON. sendCommand builds one URL from the device's address, its service type and
 * the command function. getStates makes one status request for the whole list, and resolveStates
 * maps each requested entry to a value, using "?" when the value cannot be found. Both public
 * methods are synchronized on the instance, so a command and a state poll never overlap. The
 * connection settings, client and logger come from fields of the Gateway superclass.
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

public class VeraLite extends Gateway implements StateDevice {

	/**
	 * Either factory may be null, in which case the matching field is not assigned here; later
	 * code checks logger for null before each use.
	 */
	public VeraLite(HttpClientFactory httpFactory, LoggerFactory loggerFactory) {
		if (httpFactory != null)
			httpClient = httpFactory.getHttpClient(HttpClientFactory.HttpClientType.DEFAULT);

		if (loggerFactory != null)
			logger = loggerFactory.getLogger(LoggerFactory.LoggerType.DEFAULT, VeraLite.class);
	}

	@Override
	public synchronized ExecuteCommandResultEvent sendCommand(Command command) {
		// Each required input is checked in turn, and the first missing one returns a failed event
		// with a reason before any request is sent.
		Device device = (Device) command.getParameter("device");
		if (device == null) {
			ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, false, command, "device is null");
			return event;
		}
		String address;
		String type;

		address = device.address;
		if (address == null || address.isEmpty()) {
			ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, false, command, "address is null");
			return event;
		}

		type = device.type;
		if (type == null || type.isEmpty()) {
			ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, false, command, "type is null");
			return event;
		}

		String cmd = command.getFunction();
		if (cmd == null || cmd.isEmpty()) {
			ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, false, command, "cmd is null");
			return event;
		}

		String action = "SetTarget&newTargetValue=";
		// Only the last ':'-separated segment of the service type picks the mapping, so
		// "urn:upnp-org:serviceId:Dimming1" gives "Dimming1". Any other type keeps the SetTarget
		// action and passes cmd unchanged.
		String[] parts = type.split(":");
		String stype = parts[parts.length - 1];
		if (stype.equalsIgnoreCase("SwitchPower1")) {
			if (cmd.equalsIgnoreCase("on"))
				cmd = "1";
			else if (cmd.equalsIgnoreCase("off"))
				cmd = "0";
		}
		else if (stype.equalsIgnoreCase("Dimming1")) {
			action = "SetLoadLevelTarget&newLoadlevelTarget=";
			if (cmd.equalsIgnoreCase("on"))
				cmd = "100";
			else if (cmd.equalsIgnoreCase("off"))
				cmd = "0";
			else if (cmd.length() > 4 && cmd.startsWith("onTo")) {
				cmd = cmd.replace("onTo", "");
				cmd = cmd.replace("%", "");
			}
		}

		// device data, if set, overrides the action
		String data = device.data;
		if (data != null && data.length() > 0)
			action = data;

		// Action and cmd are joined directly, so a switch "on" ends the URL with
		// action=SetTarget&newTargetValue=1.
		String url = String.format(
				"http://%s:%s/data_request?id=lu_action&output_format=json&DeviceNum=%s&serviceId=%s&action=%s%s",
				ipAddress, port, address, type, action, cmd);

		// Any non-null response counts as success. The 1.5 s pause keeps the instance lock, so
		// other calls on this gateway wait behind it. An interrupt is printed and then ignored.
		byte[] rsp = sendHttpSynRequest(HttpClient.HttpRequestType.GET, url, null, user, password, null);
		if (rsp != null) {
			try {
				Thread.sleep(1500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, true, command, null);
			return event;
		}

		ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, false, command, null);
		return event;
	}

	/**
	 * A null or empty request list returns null rather than an event.
	 */
	public synchronized UpdateStatesResultEvent getStates(List<Map<String, String>> states) {
		if (states == null || states.isEmpty())
			return null;

		String url = String.format("http://%s:%s/data_request?id=lu_status2&output_format=json", ipAddress, port);
		if (logger != null)
			logger.trace("url:" + url);
		byte[] rsp = sendHttpSynRequest(HttpClient.HttpRequestType.GET, url, null, user, password, null);
		if (logger != null && rsp != null)
			logger.trace("rsp:" + new String(rsp));
		// With no response, every entry that has a stateDevice gets "?", and the event reports
		// failure.
		if (rsp == null || rsp.length == 0) {
			Map<String, String> result = new HashMap<String, String>();
			for (Map<String, String> state : states) {
				String stateDevice = state.get("stateDevice");
				if (stateDevice == null || stateDevice.isEmpty())
					continue;
				result.put(stateDevice, "?");
			}
			UpdateStatesResultEvent event = new UpdateStatesResultEvent(this, false, "response return null", result);
			return event;
		}
		Map<String, String> result = resolveStates(rsp, states);
		UpdateStatesResultEvent event = new UpdateStatesResultEvent(this, true, null, result);
		return event;
	}

	/**
	 * The response is parsed into a map of device id to (variable to value), and each requested
	 * entry is then looked up in that map.
	 */
	private Map<String, String> resolveStates(byte[] rsp, List<Map<String, String>> states) {
		String strJsonData = null;
		try {
			strJsonData = new String(rsp, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			strJsonData = new String(rsp);
		}

		if (strJsonData == null || strJsonData.isEmpty()) {
			Map<String, String> result = new HashMap<String, String>();
			for (Map<String, String> state : states) {
				String stateDevice = state.get("stateDevice");
				if (stateDevice == null || stateDevice.isEmpty())
					continue;
				result.put(stateDevice, "?");
			}
			return result;
		}

		// If parsing throws partway through, the devices read before the error stay in the map,
		// and the rest resolve to "?".
		Map<String, Map<String, String>> statesForGateway = new HashMap<String, Map<String, String>>();
		try {
			JSONTokener jsonTokener = new JSONTokener(strJsonData);
			JSONObject jsonObject = new JSONObject(jsonTokener);
			JSONArray jsonData = jsonObject.getJSONArray("devices");
			if (jsonData != null && jsonData.length() > 0) {
				for (int i = 0; i < jsonData.length(); i++) {
					JSONObject deviceObj = jsonData.getJSONObject(i);
					// Ids are stored as strings so they match the string "address" values in the
					// requests.
					String did = String.valueOf(deviceObj.getInt("id"));

					JSONArray statesArray = deviceObj.getJSONArray("states");
					if (statesArray != null && statesArray.length() > 0) {
						for (int j = 0; j < statesArray.length(); j++) {
							JSONObject stateObj = statesArray.getJSONObject(j);
							String dvariable = stateObj.getString("variable");
							String dvalue = stateObj.getString("value");
							if (!statesForGateway.containsKey(did)) {
								Map<String, String> tmp = new HashMap<String, String>();
								statesForGateway.put(did, tmp);
							}
							Map<String, String> tmp = statesForGateway.get(did);
							tmp.put(dvariable, dvalue);
						}
					}
				}
			}
		} catch (JSONException e) {
			if (logger != null)
				logger.error("parse rsp error.", e);
		}

		if (logger != null)
			logger.trace("parsed rsp from veralite: " + statesForGateway);
		Map<String, String> result = new HashMap<String, String>();

		for (Map<String, String> state : states) {
			String stateDevice = state.get("stateDevice");
			if (stateDevice == null || stateDevice.isEmpty())
				continue;
			String address = state.get("address");
			if (address == null || address.isEmpty()) {
				result.put(stateDevice, "?");
				continue;
			}

			Map<String, String> t = statesForGateway.get(address);
			if (t == null || t.isEmpty()) {
				result.put(stateDevice, "?");
				continue;
			}

			String type = state.get("type");
			if (type == null || type.isEmpty()) {
				result.put(stateDevice, "?");
				continue;
			}

			// Status is read by default, and LoadLevelStatus for Dimming1. A stateDevice such as
			// "lamp:Watts" overrides this to read "Watts". A name with three segments does not
			// override it.
			String stateField = "Status";
			String[] parts = type.split(":");
			String stype = parts[parts.length - 1];
			if (stype.equalsIgnoreCase("Dimming1"))
				stateField = "LoadLevelStatus";
			// a stateDevice of the form "name:field" selects the state variable explicitly
			parts = stateDevice.split(":");
			if (parts.length==2)
				stateField = parts[1];

			if (logger != null)
				logger.trace(String.format("stateDevice:%s,address:%s,type:%s,stateField:%s,stype:%s", stateDevice,
						address, type, stateField, stype));

			String stateStr = t.get(stateField);
			if (logger != null)
				logger.trace(String.format("stateStr:%s", stateStr));
			if (stateStr == null || stateStr.isEmpty()) {
				result.put(stateDevice, "?");
				continue;
			}

			// Translation to on/off applies only to SwitchPower1, or to Dimming1 when reading
			// Status: "1" gives on, "0" gives off, and any other value gives "?". A dimmer level
			// such as "65" is returned raw.
			if ((stype.equalsIgnoreCase("SwitchPower1") || (stype.equalsIgnoreCase("Dimming1") && stateField
					.equalsIgnoreCase("Status")))) {
				if (stateStr.equalsIgnoreCase("0"))
					stateStr = "off";
				else if (stateStr.equalsIgnoreCase("1"))
					stateStr = "on";
				else
					stateStr = "?";
			}
			result.put(stateDevice, stateStr);
		}
		return result;
	}
}
