/*
 * Drives lights behind a Philips Hue bridge through its REST API, using the fixed user name
 * aioRemoteUser in every path. sendCommand reads a command's function and the target device's
 * light address, builds a JSON body for on, off, toggle, a six-digit hex colour or a brightness
 * percent, and PUTs it to the light's state resource. For toggle, on and colour it first GETs the
 * light so the body can depend on its current state. getStates GETs the whole bridge state once
 * and maps each requested light to a value. When a request returns nothing, the bridge address is
 * looked up again through the optional IPFactory.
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
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PhilipsHUE extends Gateway implements StateDevice {
	/**
	 * Optional; when it is null a failed request does not trigger a new address lookup.
	 */
	private IPFactory ipFactory = null;
	private IPFactoryCallback ipFactoryCallback = null;
	
	/**
	 * Cleared at the start of sendCommand, getStates and authentication, and set when a bridge
	 * reply is an unauthorized or link-button error, so isAuthError reports only the last such
	 * call.
	 */
	private boolean authenticationError = false;

	public PhilipsHUE(HttpClientFactory httpFactory, LoggerFactory loggerFactory, IPFactory ipFactory) {
		if (httpFactory != null) {
			this.httpClient = httpFactory.getHttpClient(HttpClientFactory.HttpClientType.APACHE);
		}

		if (loggerFactory != null) {
			this.logger = loggerFactory.getLogger(LoggerFactory.LoggerType.DEFAULT, AIOGateway.class);
		}
		
		if (null != ipFactory) {
			this.ipFactory = ipFactory;
		}
		
		// The factory calls back with the address it found, and an empty or null address leaves
		// the current one unchanged; getUDN hands it this gateway's udn.
		this.ipFactoryCallback = new IPFactoryCallback() {
			@Override
			public void onGetIP(String ip) {
				if (null != ip && ip.length() > 0) {
					PhilipsHUE.this.ipAddress = ip;
				}
			}
			
			@Override
			public String getUDN() {
				return PhilipsHUE.super.udn;
			}
		};
	}
	
	public boolean isAuthError() {
		return this.authenticationError;
	}

	@Override
	public synchronized ExecuteCommandResultEvent sendCommand(Command command) {
		this.authenticationError = false;
		
		String url = null;
		String data = null;

		// The target Device travels as a command parameter, and its address is the bridge's light
		// id used in /lights/<id>.
		Device device = (Device)command.getParameter("device");
		if (device == null) {
			if (this.logger != null) {
				this.logger.error("philips hue execute command error. device is empty.");
			}

			ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, false, command, "device is null");
			return event;
		}

		String cmd = command.getFunction();
		String address = device.address;

		if (cmd == null || cmd.length() <= 0) {
			if (this.logger != null) {
				this.logger.error("philips hue execute command error. cmd is empty.");
			}

			ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, false, command, "cmd is null");
			return event;
		}
		
		if (address == null || address.length() <= 0) {
			if (this.logger != null) {
				this.logger.error("philips hue execute command error. address is empty.");
			}

			ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, false, command, "address is null");
			return event;
		}

		String requestUrl = null;
		// Off needs no current state, so it goes straight to the final PUT.
		if (cmd.equalsIgnoreCase("off")) {
			requestUrl = String.format("/lights/%s/state", address);
			url = String.format("http://%s:%s/api/aioRemoteUser%s", this.ipAddress, this.port, requestUrl);
			data = "{\"on\": false}";
		} else  if (cmd.equalsIgnoreCase("toggle") || cmd.equalsIgnoreCase("on")) {
			requestUrl = String.format("/lights/%s", address);
			url = String.format("http://%s:%s/api/aioRemoteUser%s", this.ipAddress, this.port, requestUrl);

			// A null reply here has already triggered an address lookup inside doRequest.
			byte[] ret = doRequest(HttpClient.HttpRequestType.GET, url, null);
			if (ret == null) {
				if (this.logger != null) {
					this.logger.error("philips hue execute command " + cmd + " error.");
				}

				ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, false, command, "philips hue execute command " + cmd + " error.");
				return event;
			}
			
			if (hasAuthenticationError(ret)) {
				this.authenticationError = true;

				ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, false, command, "philips hue forbidden.");
				return event;
			}

			String text = null;
			try {
				text = new String(ret, "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				text = new String(ret);
			}
			JSONTokener jsonTokener = new JSONTokener(text);
			try {
				JSONObject jsonObject = new JSONObject(jsonTokener);
				JSONObject state = jsonObject.getJSONObject("state");

				// A state without bri or on throws JSONException and yields a failed event
				// carrying its message.
				int bri = state.getInt("bri");
				if (bri == 0) {
					// a light dimmed to zero is switched on with a minimal brightness
					data = "{\"bri\": 10, \"on\": true}";
				} else {
					boolean on = state.getBoolean("on");
					// A light that is on is turned off only by toggle; on, or a light that is off,
					// gets on:true.
					if (on && cmd.equals("toggle")) {
						data = "{\"on\": false}";
					} else {
						data = "{\"on\": true}";
					}
				}
				requestUrl = String.format("/lights/%s/state", address);
				url = String.format("http://%s:%s/api/aioRemoteUser%s", this.ipAddress, this.port, requestUrl);
			} catch (JSONException e) {
				if (this.logger != null) {
					this.logger.error("philips hue execute command " + cmd + " error.", e);
				}

				ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, false, command, e.getMessage());
				return event;
			}
		} else if (cmd.length() == 6 && !cmd.startsWith("dimTo")) {
			int iR = 255, iG = 255, iB = 255;
			int t = 0;
			
			t = Integer.parseInt(cmd.substring(0, 2), 16);
			iR = t;
			if (iR > 255) {
				iR = 255;
			}

			t = Integer.parseInt(cmd.substring(2, 4), 16);
			iG = t;
			if (iG > 255) {
				iG = 255;
			}

			t = Integer.parseInt(cmd.substring(4, 6), 16);
			iB = t;
			if (iB > 255) {
				iB = 255;
			}
			
			int[] hsv = new int[3];
			// Only hue and saturation are used; the value component does not reach the request.
			rgb2hsv(iR, iG, iB, hsv);
			
			float fH = hsv[0];
			// Maps degrees 0..359 onto the bridge's 0..65535 hue range, for example 00FF00 gives
			// 120 degrees and (int)(120 * 182.04) = 21844.
			int iH = (int)(fH * 182.04f);
			if (iH > 65535) {
				iH = 65535;
			}
			if (iH < 0) {
				iH = 0;
			}

			float fS = hsv[1];
			// Maps percent onto 0..254, so a fully saturated colour such as FF0000 gives 254.
			int iS = (int)(fS / 100.0f * 254.0f);
			if (iS > 254) {
				iS = 254;
			}
			if (iS < 0) {
				iS = 0;
			}
			
			requestUrl = String.format("/lights/%s", address);
			url = String.format("http://%s:%s/api/aioRemoteUser%s", this.ipAddress, this.port, requestUrl);

			byte[] ret = doRequest(HttpClient.HttpRequestType.GET, url, null);
			if (ret == null) {
				if (this.logger != null) {
					this.logger.error("philips hue execute command " + cmd + " error.");
				}

				ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, false, command, "philips hue execute command " + cmd + " error.");
				return event;
			}
			
			if (hasAuthenticationError(ret)) {
				this.authenticationError = true;

				ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, false, command, "philips hue forbidden.");
				return event;
			}

			String text = null;
			try {
				text = new String(ret, "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				text = new String(ret);
			}
			JSONTokener jsonTokener = new JSONTokener(text);
			try {
				JSONObject jsonObject = new JSONObject(jsonTokener);
				JSONObject state = jsonObject.getJSONObject("state");
				
				// Brightness is left as it is unless the light is at zero, where it is raised to
				// 10 so the colour can be seen.
				data = String.format("{\"hue\": %s, \"sat\": %s, \"on\": true}", iH, iS);
				
				int bri = state.getInt("bri");
				if (bri == 0) {
					data = String.format("{\"hue\": %s, \"sat\": %s, \"bri\": 10, \"on\": true}", iH, iS);
				}

				requestUrl = String.format("/lights/%s/state", address);
				url = String.format("http://%s:%s/api/aioRemoteUser%s", this.ipAddress, this.port, requestUrl);
			} catch (JSONException e) {
				if (this.logger != null) {
					this.logger.error("philips hue execute command " + cmd + " error.", e);
				}

				ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, false, command, e.getMessage());
				return event;
			}
		} else {
			// dimTo50% becomes 50 and a plain 50 stays 50, both read as a percent.
			if (cmd.startsWith("dimTo")) {
				cmd = cmd.replaceAll("dimTo", "");
				cmd = cmd.replaceAll("%", "");
			}

			// What remains is not an integer for an unknown word; that gives a failed result.
			int v;
			try {
				v = Integer.valueOf(cmd);
			} catch (NumberFormatException e) {
				return new ExecuteCommandResultEvent(this, false, command, e.getMessage());
			}
			// Percent to the 0..254 bri scale, for example 50 gives 127; values above 100 or below
			// 0 are clamped by the checks below.
			float fBr = v * 2.54f;
			
			int iBr = (int)(fBr);
			if (iBr > 254) {
				iBr = 254;
			}
			if (iBr < 0) {
				iBr = 0;
			}
			
			// Zero brightness is sent as off rather than as an on light at bri 0.
			if (iBr == 0) {
				data = String.format("{\"on\": false, \"bri\": %s}", iBr);
			} else {
				data = String.format("{\"on\": true, \"bri\": %s}", iBr);
			}

			requestUrl = String.format("/lights/%s/state", address);
			url = String.format("http://%s:%s/api/aioRemoteUser%s", this.ipAddress, this.port, requestUrl);
		}
		
		if (url == null) {
			ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, false, command, "url is null");
			return event;
		}
		
		byte[] result = null;

		// Every branch ends in a PUT of data to the light's state resource.
		HttpClient.HttpRequestType requestType = HttpClient.HttpRequestType.PUT;
		try {
			result = doRequest(requestType, url, data.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			result = doRequest(requestType, url, data.getBytes());
		}

		if (result == null) {
			if (this.logger != null) {
				this.logger.debug("philips hue execute command error.");
			}

			ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, false, command, "philips hue execute command error.");
			return event;
		}
		
		// The bridge answers auth problems with a normal body, so a non-null reply still has to be
		// checked for an error.
		if (hasAuthenticationError(result)) {
			this.authenticationError = true;

			ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, false, command, "philips hue forbidden.");
			return event;
		}

		ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, true, command, null);
		return event;
	}

	@Override
	public synchronized UpdateStatesResultEvent getStates(List<Map<String, String>> states) {
		if (states == null || states.size() <= 0) {
			return null;
		}
		
		this.authenticationError = false;

		// The bare user path returns the bridge's full state, including every light, in one
		// request.
		String url = String.format("http://%s:%s/api/aioRemoteUser", this.ipAddress, this.port);

		byte[] result = doRequest(HttpClient.HttpRequestType.GET, url, null);
		
		Map<String, String> ret = new HashMap<String, String>();

		// On no reply every requested key is reported as "?" so callers still get one entry per
		// query.
		if (result == null || result.length <= 0) {
			for (Map<String, String> deviceData : states) {
				ret.put(deviceData.get("stateDevice"), "?");
			}

			UpdateStatesResultEvent event = new UpdateStatesResultEvent(this, false, "result is null", ret);
			return event;
		}
		
		if (hasAuthenticationError(result)) {
			this.authenticationError = true;

			for (Map<String, String> deviceData : states) {
				ret.put(deviceData.get("stateDevice"), "?");
			}

			UpdateStatesResultEvent event = new UpdateStatesResultEvent(this, false, "philips hue forbidden.", ret);
			return event;
		}
		
		ret = resolveStates(result, states);

		UpdateStatesResultEvent event = new UpdateStatesResultEvent(this, true, null, ret);
		return event;
	}

	/**
	 * POSTs a request to register the fixed user name and device type with the bridge, and sets
	 * the auth flag when the reply is an unauthorized or link-button error.
	 */
	public boolean authentication() {
		this.authenticationError = false;
		
		String url = null;
		
		String data = "{\"username\": \"aioRemoteUser\", \"devicetype\": \"aioremote\"}";

		url = String.format("http://%s:%s/api", this.ipAddress, this.port);

		byte[] result = null;
		try {
			result = doRequest(HttpClient.HttpRequestType.POST, url, data.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			result = doRequest(HttpClient.HttpRequestType.POST, url, data.getBytes());
		}
		
		if (result == null || result.length <= 0) {
			return false;
		}
		
		if (hasAuthenticationError(result)) {
			this.authenticationError = true;
			return false;
		}
		
		return false;
	}

	/**
	 * First collects a LightStatus per light id from the lights object, then answers each query
	 * entry by matching its address to a light id; a JSON error turns every answer into "?".
	 */
	private Map<String, String> resolveStates(byte[] data, List<Map<String, String>> states) {
		Map<String, LightStatus> tmp = new HashMap<String, LightStatus>();
		Map<String, String> ret = new HashMap<String, String>();

		String text = null;
		try {
			text = new String(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			text = new String(data);
		}
		JSONTokener jsonTokener = new JSONTokener(text);

		try {
			JSONObject jsonObject = new JSONObject(jsonTokener);
			if (jsonObject.has("lights")) {
				JSONObject lights = jsonObject.getJSONObject("lights");

				Iterator iter = lights.keys();
				while (iter.hasNext()) {
					String key = (String) iter.next();
					JSONObject light = lights.getJSONObject(key);
					if (light.has("state")) {
						JSONObject state = light.getJSONObject("state");
						if (state.has("bri")) {
							int bri = state.getInt("bri");

							// Converts the bridge's 0..254 brightness back to percent, for example
							// bri 127 gives 50.
							float fBr = bri / 2.54f;
							int iBr = (int)fBr;
							
							if (state.has("on")) {
								boolean on = state.getBoolean("on");
								// A light that is off reports brightness 0, whatever bri it holds.
								if (!on) {
									iBr = 0;
								}
							}
							
							LightStatus s = new LightStatus();
							s.bri = iBr;
							tmp.put(key, s);
						}
					}
				}
			}

			// Entries without stateDevice are skipped, since there is no key to answer under.
			for (Map<String, String> deviceData : states) {
				String stateDevice = deviceData.get("stateDevice");
				if (stateDevice == null) {
					continue;
				}

				String address = deviceData.get("address");
				if (address == null || address.length() <= 0) {
					ret.put(stateDevice, "?");
					continue;
				}

				if (tmp.containsKey(address)) {
					String stateField = "bri";
					// A key such as lamp:bri picks the field after the colon, and a key without
					// exactly one colon falls back to bri; only bri is filled in here, so other
					// names give that field's default, such as 0 or false.
					String[] parts = stateDevice.split(":");
					if (parts.length == 2) {
						stateField = parts[1];
					}

					LightStatus s = tmp.get(address);
					if (s == null) {
						ret.put(stateDevice, "?");
						continue;
					}

					String ss = s.getStatus(stateField);
					ret.put(stateDevice, ss);
				} else {
					ret.put(stateDevice, "?");
				}
			}

			return ret;
		} catch (JSONException e) {
			if (this.logger != null) {
				this.logger.debug("philips hue resolve states message error.", e);
			}

			for (Map<String, String> deviceData : states) {
				ret.put(deviceData.get("stateDevice"), "?");
			}

			return ret;
		}
	}

	/**
	 * Wraps the synchronous HTTP call with the gateway's user and password; a null reply is logged
	 * and starts an address lookup, and the caller still receives null.
	 */
	private byte[] doRequest(HttpClient.HttpRequestType requestType, String url, byte[] body) {
		byte[] result = null;

		result = sendHttpSynRequest(requestType, url, body, this.user, this.password, null);
		if (result == null) {
			if (this.logger != null) {
				this.logger.debug("philips hue send command error");
			}
			
			renewIPAddress();
			
			return null;
		}
		return result;
	}
	
	private void renewIPAddress() {
		if (null != this.ipFactory && null != this.ipFactoryCallback) {
			this.ipFactory.getUPnPIP(this.ipFactoryCallback);
		}
	}
	
	/**
	 * Recognises the bridge's error form, a one-element JSON array whose object has
	 * error.description; any other shape, including a success array, throws inside and returns
	 * false.
	 */
	private boolean hasAuthenticationError(byte[] data) {
		if (data == null) {
			return false;
		}

		String text = null;
		try {
			text = new String(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			text = new String(data);
		}
		JSONTokener jsonTokener = new JSONTokener(text);

		try {
			JSONArray jsonArray = new JSONArray(jsonTokener);
			if (jsonArray.length() != 1) {
				return false;
			}
			
			JSONObject jsonObject = jsonArray.getJSONObject(0);
			JSONObject error = jsonObject.getJSONObject("error");
			
			String message = error.getString("description");
			// Both texts are treated as auth problems, so a bridge whose link button was not
			// pressed also sets the flag.
			if (message.startsWith("unauthorized") || message.startsWith("link button not pressed")) {
				return true;
			}
			
			return false;
		} catch (JSONException e) {
			if (this.logger != null) {
				this.logger.debug("philips hue resolve authentication error message error.", e);
			}
			
			return false;
		}
		
	}
	
	/**
	 * Writes hue in whole degrees into hsv[0] and saturation in percent into hsv[1]; for grey
	 * input such as 808080 delta is 0 and both are 0.
	 */
	private void rgb2hsv(int r, int g, int b, int[] hsv) {
		int min, max, delta;
		float H, S, V;
		
		if (r > g) {
			max = r;
			min = g;
		} else {
			max = g;
			min = r;
		}
		
		if (b > max) {
			max = b;
		}
		if (b < min) {
			min = b;
		}
		
		delta = max - min;
		
		V = max;
		if (delta == 0) {
			H = 0;
			S = 0;
		} else {
			// Saturation here is delta over 255 rather than over max, so 800000 gives 128 / 255
			// and hsv[1] = 50.
			S = delta / 255.0f;
			if (r == max) {
				// When red is the maximum and blue exceeds green this is negative, for example
				// 0xFF00FF gives -60, so a full turn is added to bring it into 0..359.
				H = (float)(g - b) / (float)delta * 60.0f;
				if (H < 0) {
					H += 360.0f;
				}
			} else if (g == max) {
				// Green maximum puts hue in the 60..180 band, for example 00FF00 gives exactly
				// 120.
				H = 60.0f * ((float)2.0 + (float)(b - r) / (float)delta);
			} else if (b == max) {
				H = 60.0f * ((float)4.0 + (float)(r - g) / (float)delta);
			} else {
				H = 0;
			}
		}

		hsv[0] = (int)H;
		hsv[1] = (int)(S * 100);
		hsv[2] = (int)(V * 100);
	}
	
	/**
	 * Holds one light's state values from the bridge, read back by field name through getStatus.
	 */
	private class LightStatus {
		public boolean on;
		public int bri;
		public int hue;
		public int sat;
		public String xy;
		public int ct;
		public String alert;
		public String effect;
		public String colormode;
		public boolean reachable;
		
		/**
		 * Matches the requested name against this class's declared fields, ignoring case, and
		 * returns that field's value as text, or "?" when nothing matches or the name is empty.
		 */
		public String getStatus(String stateField) {
			String s = "?";

			if (stateField == null || stateField.length() <= 0) {
				return s;
			}
			
			Field[] fields = this.getClass().getDeclaredFields();

			for (Field field : fields) {
				if (field.getName().equalsIgnoreCase(stateField)) {
					try {
						s = String.valueOf(field.get(this));
					} catch (IllegalArgumentException e) {
					} catch (IllegalAccessException e) {
					}
					break;
				}
			}
			return s;
		}
	}

	/**
	 * Lets an IPFactory report a found address back to this gateway and ask which gateway, by udn,
	 * it is looking for.
	 */
	public interface IPFactoryCallback {
		public void onGetIP(String ip);
		public String getUDN();
	}
	/**
	 * Looks up the bridge address and delivers it through the given callback.
	 */
	public interface IPFactory {
		public void getUPnPIP(IPFactoryCallback callback);
	}
}
