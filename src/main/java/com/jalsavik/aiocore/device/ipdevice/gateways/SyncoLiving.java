/*
 * Drives a gateway through HTTP GET requests whose JSON replies carry a Result.Success flag. Each
 * public call opens a session with login, uses the returned SessionId for datapoint reads
 * (datapoint_desc) and writes (write_datapoint), and then calls logout. sendCommand checks a
 * Command's device, turns the command text into a datapoint value and writes it. getStates reads
 * many datapoints in one session and maps each one to a display string. Host, port and credentials
 * come from inherited Gateway fields, and both public methods are synchronized, so calls on one
 * instance do not overlap.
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
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SyncoLiving extends Gateway implements StateDevice {
	public static final String LOG_IN_PATH = "api/auth/login.json";
	public static final String LOG_IN_PARAM = "user=%s&pwd=%s";
	
	public static final String LOG_OUT_PATH = "api/auth/logout.json";
	public static final String LOG_OUT_PARAM = "SessionId=%s";
	
	public static final String DATAPOINT_DESC_PATH = "api/menutree/datapoint_desc.json";
	public static final String DATAPOINT_DESC_PARAM = "SessionId=%s&SerialNumber=%s&Id=%s"; 
	
	
	public static final String WRITE_DATAPOINT_PATH = "api/menutree/write_datapoint.json";
	public static final String WRITE_DATAPOINT_PARAM = "SessionId=%s&Id=%s&Type=%s&Value=%s"; 
	
	/**
	 * Keys of the JSON reply. A reply counts as successful only when it holds Result.Success equal
	 * to true, ignoring case.
	 */
	private static final String RESPONSE_RESULT_TAG = "Result";
	private static final String RESPONSE_SESSIONID_TAG = "SessionId";
	private static final String RESPONSE_RESULT_SUCCESS_TAG = "Success";
	
	
	/**
	 * Datapoint kinds. The device's data string selects one, and that choice decides how
	 * sendCommand builds the written value and how getStates reads the description.
	 */
	public static enum DatapointType {
		String("String"),
		Numeric("Numeric"),
		Enumeration("Enumeration"),
		RadioButton("RadioButton"),
		CheckBox("CheckBox")
		;

		public final String name;
		
		private DatapointType(String name) {
			this.name = name;
		}
		
		/**
		 * Matches ignoring case, so "numeric" gives Numeric, and returns null when nothing
		 * matches; a null name would throw, so callers check for null or empty first.
		 */
		public static DatapointType getType(String name) {
			for (DatapointType d : DatapointType.values()) {
				if (name.equalsIgnoreCase(d.name)) {
					return d;
				}
			}
			
			return null;
		}
		
	};
	
	/**
	 * Uses the HTTPURLCONN client type. A null factory leaves the client or logger unset, which is
	 * why every log call checks the logger for null.
	 */
	public SyncoLiving(HttpClientFactory httpFactory, LoggerFactory loggerFactory) {
		if (httpFactory != null) {
			this.httpClient = httpFactory.getHttpClient(HttpClientFactory.HttpClientType.HTTPURLCONN);
		}
		
		if (loggerFactory != null) {
			this.logger = loggerFactory.getLogger(LoggerFactory.LoggerType.DEFAULT, SyncoLiving.class);
		}
	}
	
	@Override
	public synchronized ExecuteCommandResultEvent sendCommand(Command command) {
		if (command == null) {
			if (this.logger != null) {
				this.logger.warn("command is null");
			}
			
			ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, false, command, "command is null");
			return event;
		}
		
		String cmd = command.getFunction();
		if (cmd == null || cmd.length() <= 0) {
			if (this.logger != null) {
				this.logger.warn("command function is null or empty");
			}
			
			ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, false, command, "command function is null or empty");
			return event; 
		}
		
		Device device = (Device) command.getParameter("device");
		if (device == null) {
			if (this.logger != null) {
				this.logger.warn("device is null");
			}
			
			ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, false, command, "device is null");
			return event;
		}
		
		if (device.type == null || !device.type.equalsIgnoreCase("SL")) {
			if (this.logger != null) {
				this.logger.warn("device type is null");
			}
			
			ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, false, command, "device type is null or not sl");
			return event;
		}
		
		if (device.address == null || device.address.length() <= 0) {
			if (this.logger != null) {
				this.logger.warn("device address is null or empty");
			}
			
			ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, false, command, "device address is null or empty");
			return event;
		}
		
		String serialNumber = null;
		String id = null;
		// Only the first two colon-separated parts are used, so "123:456:x" gives serial 123 and
		// id 456; an address without a colon fails.
		String[] parts = device.address.split(":");
		if (parts.length >= 2) {
			serialNumber = parts[0];
			id = parts[1];
		} else {
			if (this.logger != null) {
				this.logger.warn("device address format error");
			}
			
			ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, false, command, "device address format error");
			return event;
		}
		
		if (device.data == null || device.data.length() <= 0) {
			if (this.logger != null) {
				this.logger.warn("device data is null or empty");
			}
			
			ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, false, command, "device data is null or empty");
			return event;
		}
		
		DatapointType datapointType = DatapointType.getType(device.data);
		if (datapointType == null) {
			if (this.logger != null) {
				this.logger.warn("device data is unknow");
			}
			
			ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, false, command, "device data is unknow");
			return event;
		}
		
		String sessionID = null;
		
		// A login failure returns before the try whose finally logs out, so logout is sent only
		// once a session exists.
		try {
			sessionID = login(this.ipAddress, this.port, this.user, this.password);
		} catch (SyncoLivingAuthException e) {
			if (this.logger != null) {
				this.logger.debug("SyncoLiving login fail", e);
			}
			
			ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, false, command, "SyncoLiving login fail");
			return event;
		} catch (UnsupportedEncodingException e) {
			if (this.logger != null) {
				this.logger.debug("SyncoLiving login fail", e);
			}
			
			ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, false, command, "SyncoLiving login fail");
			return event;
		}
		
		try {
			switch (datapointType) {
			// String datapoints are not written here; the method still goes on to return a
			// successful event.
			case String:
				break;
			// Numeric commands act on the current value read from the device, and the result is
			// then clamped to the device's Min and Max.
			case Numeric:
				JSONObject response = getDatapointDesc(sessionID, serialNumber, id);
				
				String value = response.getString("Value");
				float v = Float.valueOf(value);
				
				value = response.getString("Min");
				float min = Float.valueOf(value); 
				
				value = response.getString("Max");
				float max = Float.valueOf(value);
				
				// Step defaults to 0.5 when the description has none, so "up" on 21.0 writes 21.5.
				float step  = 0.5f;
				if (response.has("Step")) {
					value = response.getString("Step");
					step = Float.valueOf(value);
				}
				
				if (cmd.equalsIgnoreCase("up")) {
					v += step;
				} else if (cmd.equalsIgnoreCase("down")) {
					v -= step;
				} else if (cmd.equalsIgnoreCase("off")) {
					v = min;
				}  else if (cmd.startsWith("onTo") && cmd.endsWith("%")) {
					cmd = cmd.replaceAll("onTo", "").replaceAll("%", "");
					
					float x = Float.valueOf(cmd);
					
					v = ((max - min) * x / 100) + min;
				} else if (cmd.startsWith("onTo")) {
					cmd = cmd.replaceAll("onTo", "");
					
					float x = Float.valueOf(cmd);
					
					v = x / 100;
				} else if (cmd.startsWith("+")) {
					cmd = cmd.replaceAll("\\+", "");
					
					float x = Float.valueOf(cmd);
					
					v += x / 100;
				} else if (cmd.startsWith("-")) {
					cmd = cmd.replaceAll("-", "");
					
					float x = Float.valueOf(cmd);
					
					v -= x / 100;
				}
				
				// Clamping applies to every branch, including commands that match none, which
				// leave the read value as it is and write it back.
				if (v > max) {
					v = max;
				}
				
				if (v < min) {
					v = min;
				}
				
				writeDatapoint(sessionID, serialNumber, id, device.data, Float.toString(v));
				break;
			// Enumeration, RadioButton and CheckBox write the command text itself as the value.
			case Enumeration:
				writeDatapoint(sessionID, serialNumber, id, device.data, cmd);
				break;
			case RadioButton:
				writeDatapoint(sessionID, serialNumber, id, device.data, cmd);
				break;
			case CheckBox:
				writeDatapoint(sessionID, serialNumber, id, device.data, cmd);
				break;
			}
			
			ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, true, command, null);
			return event;
		} catch (UnsupportedEncodingException e) {
			if (this.logger != null) {
				this.logger.debug("SyncoLiving send command fail", e);
			}
			
			ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, false, command, "SyncoLiving send command fail");
			return event;
		} catch (SyncoLivingException e) {
			if (this.logger != null) {
				this.logger.debug("SyncoLiving send command fail", e);
			}
			
			ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, false, command, "SyncoLiving send command fail");
			return event;
		} catch (JSONException e) {
			if (this.logger != null) {
				this.logger.debug("SyncoLiving send command fail", e);
			}
			
			ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, false, command, "SyncoLiving send command fail");
			return event;
		} catch (NumberFormatException e) {
			if (this.logger != null) {
				this.logger.debug("SyncoLiving send command fail", e);
			}
			
			ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, false, command, "SyncoLiving send command fail");
			return event;
		} finally {
			boolean success = logout(this.ipAddress, this.port, sessionID);
			if (!success) {
				if (this.logger != null) {
					this.logger.debug("SyncoLiving logout fail");
				}
			}
		}
	}

	/**
	 * Builds a map from each request's stateDevice key to a text value, using one session for all
	 * requests. Each request map supplies stateDevice, type, address and data. Requests with
	 * missing fields or a type other than SL are skipped without an entry, as are ones whose read
	 * fails, yet the event is still marked successful once login succeeds.
	 */
	public synchronized UpdateStatesResultEvent getStates(List<Map<String, String>> states) {
		Map<String, String> ret = new HashMap<String, String>();
		if (states == null || states.size() <= 0) {
			UpdateStatesResultEvent event = new UpdateStatesResultEvent(this, false, "states is null or empty", ret);
			return event;
		}
		
		String sessionID = null;
		
		try {
			sessionID = login(this.ipAddress, this.port, this.user, this.password);
		} catch (SyncoLivingAuthException e) {
			if (this.logger != null) {
				this.logger.debug("SyncoLiving login fail", e);
			}
			
			UpdateStatesResultEvent event = new UpdateStatesResultEvent(this, false, "states is null or empty", ret);
			return event;
		} catch (UnsupportedEncodingException e) {
			if (this.logger != null) {
				this.logger.debug("SyncoLiving login fail", e);
			}
			
			UpdateStatesResultEvent event = new UpdateStatesResultEvent(this, false, "states is null or empty", ret);
			return event;
		}
		
		for (Map<String, String> state_request : states) {
			String stateDevice = state_request.get("stateDevice");
			if (stateDevice == null) {
				continue;
			}
			
			// The part after the first colon of stateDevice names the channel, so "lamp:3" gives
			// 3. It selects one RadioButton or CheckBox entry and stays null when there is no
			// colon.
			String channel = null;
			String[] parts = stateDevice.split(":");
			if (parts.length >= 2) {
				channel = parts[1];
			}
			
			String type = state_request.get("type");
			if (type == null || !type.equalsIgnoreCase("SL")) {
				continue;
			}
			
			String address = state_request.get("address");
			if (address == null || address.length() <= 0) {
				continue;
			}
			
			String serialNumber = null;
			String id = null;
			parts = address.split(":");
			if (parts.length >= 2) {
				serialNumber = parts[0];
				id = parts[1];
			} else {
				continue;
			}
			
			type = state_request.get("data");
			if (type == null || type.length() <= 0) {
				continue;
			}
			
			DatapointType datapointType = DatapointType.getType(type);
			if (datapointType == null) {
				continue;
			}
			
			try {
				JSONObject response = getDatapointDesc(sessionID, serialNumber, id);
				
				// "?" stays as the value when no enum, button or box matches.
				String value = "?";
				JSONArray array = null;
				
				switch (datapointType) {
				case String:
					value = response.getString("Value");
					break;
				case Numeric:
					value = response.getString("Value");
					float f = Float.valueOf(value);
					// Locale.US keeps a dot as the decimal separator, and "21.46" becomes "21.5".
					value = String.format(Locale.US, "%.1f", f);
					break;
				case Enumeration:
					// The first entry whose IsCurrentValue reads true supplies the Text.
					array = response.getJSONArray("Enums");
					for (int i = 0; i < array.length(); i++) {
						JSONObject item = array.getJSONObject(i);
						String isSelected = item.getString("IsCurrentValue");
						if (Boolean.valueOf(isSelected)) {
							String text = item.getString("Text");
							value = text;
							break;
						}
					}
					break;
				case RadioButton:
					if (channel == null) {
						break;
					}
					// The button whose Significance equals the channel, ignoring case, gives
					// TextOpt1 when it is active and TextOpt0 otherwise.
					array = response.getJSONArray("Buttons");
					for (int i = 0; i < array.length(); i++) {
						JSONObject item = array.getJSONObject(i);
						String signigicance = item.getString("Significance");
						if (signigicance.equalsIgnoreCase(channel)) {
							String isActive = item.getString("IsActive");
							if (Boolean.valueOf(isActive)) {
								String text = item.getString("TextOpt1");
								value = text;
							} else {
								String text = item.getString("TextOpt0");
								value = text;
							}
							break;
						}
					}
					break;
				case CheckBox:
					if (channel == null) {
						break;
					}
					// Same lookup as for buttons, but the result is reported as on or off.
					array = response.getJSONArray("Boxes");
					for (int i = 0; i < array.length(); i++) {
						JSONObject item = array.getJSONObject(i);
						String signigicance = item.getString("Significance");
						if (signigicance.equalsIgnoreCase(channel)) {
							String isActive = item.getString("IsActive");
							if (Boolean.valueOf(isActive)) {
								value = "on";
							} else {
								value = "off";
							}
							break;
						}
					}
					break;
				}
				
				// "?" results are stored too, and a later request with the same stateDevice
				// overwrites an earlier one.
				ret.put(stateDevice, value);
			} catch (SyncoLivingException e) {
				if (this.logger != null) {
					this.logger.debug("SyncoLiving get states error", e);
				}
			} catch (UnsupportedEncodingException e) {
				if (this.logger != null) {
					this.logger.debug("SyncoLiving get states error", e);
				}
			} catch (JSONException e) {
				if (this.logger != null) {
					this.logger.debug("SyncoLiving get states error", e);
				}
			} catch (NumberFormatException e) {
				if (this.logger != null) {
					this.logger.debug("SyncoLiving get states error", e);
				}
			}
		}
		
		// Logout runs once, after the whole loop; a failed logout is only logged.
		boolean success = logout(this.ipAddress, this.port, sessionID);
		if (!success) {
			if (this.logger != null) {
				this.logger.debug("SyncoLiving logout fail");
			}
		}
		
		UpdateStatesResultEvent event = new UpdateStatesResultEvent(this, true, null, ret);
		return event;
	}
	
	/**
	 * Sends user and pwd URL-encoded as UTF-8, with null sent as empty, and returns the SessionId
	 * of a reply whose Result.Success is true. No reply, a false or missing flag, a missing
	 * SessionId or unparsable JSON each throw SyncoLivingAuthException.
	 */
	private String login(String ip, String port, String username, String password) throws SyncoLivingAuthException, UnsupportedEncodingException {
		username = username == null ? null : URLEncoder.encode(username, "UTF-8");
		password = password == null ? null : URLEncoder.encode(password, "UTF-8");
		String param = String.format(LOG_IN_PARAM, username == null ? "" : username, password == null ? "" : password);
		String url = String.format("http://%s:%s/%s?%s", this.ipAddress, this.port, LOG_IN_PATH, param);
		byte[] result = sendHttpSynRequest(HttpClient.HttpRequestType.GET, url, null, null, null, null);
		
		if (result == null) {
			if (this.logger != null) {
				this.logger.debug("SyncoLiving login with no resposne");
			}
			
			throw new SyncoLivingAuthException("SyncoLiving login error");
		}
		
		try {
			JSONTokener jsonTokener = new JSONTokener(new String(result, "UTF-8"));
			JSONObject jsonObject = new JSONObject(jsonTokener);
			
			if (!checkSLResponseSuccess(jsonObject)) {
				if (this.logger != null) {
					this.logger.debug("SyncoLiving login resposne with no or false success");
				}
				
				throw new SyncoLivingAuthException("SyncoLiving login error");
			}
			
			if (!jsonObject.has(RESPONSE_SESSIONID_TAG)) {
				if (this.logger != null) {
					this.logger.debug("SyncoLiving login resposne with no seesion id");
				}
				
				throw new SyncoLivingAuthException("SyncoLiving login error");
			}
			
			String sessionID = jsonObject.getString(RESPONSE_SESSIONID_TAG);
			
			if (this.logger != null) {
				this.logger.trace("SyncoLiving login success");
			}
			
			return sessionID;
		} catch (JSONException e) {
			if (this.logger != null) {
				this.logger.debug("SyncoLiving login repsonse format error", e);
			}
			
			throw new SyncoLivingAuthException("SyncoLiving login error");
		}
		
	}
	
	/**
	 * Returns the Description object of the reply, which callers read for Value, Min, Max, Step,
	 * Enums, Buttons or Boxes depending on the type. No reply, a failed flag or bad JSON,
	 * including a missing Description, throws SyncoLivingException.
	 */
	private JSONObject getDatapointDesc(String sessionID, String serialNumber, String id) throws UnsupportedEncodingException, SyncoLivingException {
		String param = String.format(DATAPOINT_DESC_PARAM, sessionID, serialNumber, id);
		String url = String.format("http://%s:%s/%s?%s", this.ipAddress, this.port, DATAPOINT_DESC_PATH, param);
		byte[] result = sendHttpSynRequest(HttpClient.HttpRequestType.GET, url, null, null, null, null);
		
		if (result == null) {
			if (this.logger != null) {
				this.logger.debug("SyncoLiving get datapoint_desc with no resposne");
			}
			
			throw new SyncoLivingException("SyncoLiving get datapoint_desc with no resposne");
		}
		
		try {
			JSONTokener jsonTokener = new JSONTokener(new String(result, "UTF-8"));
			JSONObject jsonObject = new JSONObject(jsonTokener);
			
			if (!checkSLResponseSuccess(jsonObject)) {
				if (this.logger != null) {
					this.logger.debug("SyncoLiving get datapoint_desc with no or false success");
				}
				
				throw new SyncoLivingException("SyncoLiving get datapoint_desc with no or false success");
			}
			
			return jsonObject.getJSONObject("Description");
		} catch (JSONException e) {
			if (this.logger != null) {
				this.logger.debug("SyncoLiving get datapoint_desc repsonse format error", e);
			}
			
			throw new SyncoLivingException("SyncoLiving get datapoint_desc repsonse format error");
		}
	}
	
	/**
	 * Numeric writes also carry IsValid=true. Only the presence of a reply is checked and its body
	 * is not parsed, so the method either returns true or throws.
	 */
	private boolean writeDatapoint(String sessionID, String serialNumber, String id, String type, String value) throws UnsupportedEncodingException, SyncoLivingException {
		String param = String.format(WRITE_DATAPOINT_PARAM, sessionID, id, type, value);
		
		DatapointType datapointType = DatapointType.getType(type);
		if (datapointType != null) {
			if (datapointType == DatapointType.Numeric) {
				param += "&IsValid=true";
			}
		}
		
		String url = String.format("http://%s:%s/%s?%s", this.ipAddress, this.port, WRITE_DATAPOINT_PATH, param);
		byte[] result = sendHttpSynRequest(HttpClient.HttpRequestType.GET, url, null, null, null, null);
		
		if (result == null) {
			if (this.logger != null) {
				this.logger.debug("SyncoLiving write datapoint with no resposne");
			}
			
			throw new SyncoLivingException("SyncoLiving write datapoin with no resposne");
		}
		
		return true;
	}
	
	/**
	 * Returns false rather than throwing, so it can run inside a finally block; a null session id
	 * is sent as an empty SessionId.
	 */
	private boolean logout(String ip, String port, String sessionID) {
		String param = String.format(LOG_OUT_PARAM, sessionID == null ? "" : sessionID);
		String url = String.format("http://%s:%s/%s?%s", this.ipAddress, this.port, LOG_OUT_PATH, param);
		byte[] result = sendHttpSynRequest(HttpClient.HttpRequestType.GET, url, null, null, null, null);
		
		if (result == null) {
			if (this.logger != null) {
				this.logger.debug("SyncoLiving logout with no resposne");
			}
			
			return false;
		}
		
		try {
			JSONTokener jsonTokener = new JSONTokener(new String(result, "UTF-8"));
			JSONObject jsonObject = new JSONObject(jsonTokener);
			
			if (checkSLResponseSuccess(jsonObject)) {
				return true;
			} else {
				if (this.logger != null) {
					this.logger.debug("SyncoLiving logout resposne with no or false success");
				}
				
				return false;
			}
		} catch (JSONException e) {
			if (this.logger != null) {
				this.logger.debug("SyncoLiving logout repsonse format error", e);
			}
			
			return false;
		} catch (UnsupportedEncodingException e) {
			if (this.logger != null) {
				this.logger.debug("SyncoLiving logout repsonse format error", e);
			}
			
			return false;
		}
	}
	
	/**
	 * Reads Result.Success as a string. Boolean.valueOf gives true only for "true" in any case,
	 * and a null response, a missing key or a parse error gives false.
	 */
	private boolean checkSLResponseSuccess(JSONObject response) {
		 if (response == null) {
			 return false;
		 }
		 
		 if (!response.has(RESPONSE_RESULT_TAG)) {
			 return false;
		 }
		 
		 try {
			JSONObject result = response.getJSONObject(RESPONSE_RESULT_TAG);
			
			if (!result.has(RESPONSE_RESULT_SUCCESS_TAG)) {
				return false;
			}
			
			String success = result.getString(RESPONSE_RESULT_SUCCESS_TAG);
			
			return Boolean.valueOf(success);
		} catch (JSONException e) {
			if (this.logger != null) {
				this.logger.debug("SyncoLiving check response result success error", e);
			}
			
			return false;
		}
	}
	
	
	/**
	 * Thrown for failed datapoint calls. SyncoLivingAuthException extends it for login, so a catch
	 * of this type also covers login errors.
	 */
	public static class SyncoLivingException extends Exception {
		private static final long serialVersionUID = -421712598848181042L;

		public SyncoLivingException(String message) {
			super(message);
		}
	}

	public static class SyncoLivingAuthException extends SyncoLivingException {
		private static final long serialVersionUID = 6635000273267846683L;
		
		public SyncoLivingAuthException(String message) {
			super(message);
		}
	}
}
