/*
 * Talks to a gateway's HTTP command interface to read and write its stored location, and queries a
 * public geocoding web service to turn an address into candidate coordinates. Each gateway call
 * formats a command URL from the IP and password (null becomes an empty string) and reads the
 * response. It then branches on the first eight characters: {XC_SUC} means success, {XC_AUT} an
 * authentication failure, anything else an execution failure. Coordinates travel to and from the
 * gateway as four-digit hex strings of a signed 16-bit value in tenths of a degree.
 * searchGeolocation returns raw JSON text, which resolveGeolocation turns into a map of place
 * names to coordinates.
 */
package de.dorvavan.java.services.impl;

import de.dorvavan.java.services.GatewayAuthException;
import de.dorvavan.java.services.GatewayExecutionException;
import de.dorvavan.java.services.GatewayGeolocationService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GatewayGeolocationServiceImpl implements GatewayGeolocationService {
	
	/** Web Service API formatting String */
	private static final String WEB_SERVICE_API = "https://nominatim.openstreetmap.org/search?format=json&q=";
	
	/** command: get gateway geolocation */
	private static final String GET_SI = "http://%s/command?XC_FNC=GetSI&XC_PASS=%s";
	
	/** command: set gateway geolocation */
	private static final String SET_LOCATION = "http://%s/command?XC_FNC=setLocation&long=%s&lat=%s&XC_PASS=%s";
	

	/**
	 * Returns a double list, which size is 2. [0] is latitude, [1] is longitude
	 */
	@Override
	public double[] getGatewayGeolocation(String ip, String password) throws IOException, JSONException {
		if (ip != null && ip.length() > 0) {
			String requestUrl = String.format(GET_SI, ip, password == null ? "" : password);
			URL url = new URL(requestUrl);
			HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
			urlConn.setConnectTimeout(2000);
			urlConn.setReadTimeout(2000);
			
			InputStream is = urlConn.getInputStream();
			byte[] buffer = new byte[512];
			int c = -1;
			StringBuilder sb = new StringBuilder();
			while ((c = is.read(buffer)) != -1) {
				sb.append(new String(buffer, 0, c));
			}
			String content = sb.toString();
			// A response shorter than the eight-character status prefix has no header to check.
			if (content.length() < 8) {
				throw new GatewayExecutionException("Server response format error: " + content);
			}
			String header = content.substring(0, 8);
			if ("{XC_SUC}".equals(header)) {
				// Everything after the prefix is parsed as one JSON object that is expected to
				// carry LAT and LONG as hex strings.
				String jsonValue = content.substring(8);
				JSONTokener tokener = new JSONTokener(jsonValue);
				JSONObject jsonObj = new JSONObject(tokener);
				
				// A missing key yields null rather than an exception, so callers must check the
				// result for null.
				if (!jsonObj.has("LONG"))		return null;
				if (!jsonObj.has("LAT"))		return null;
				
				String lat_str = jsonObj.getString("LAT");
				String lon_str = jsonObj.getString("LONG");
				try {
					// Parsing as int and then casting to short restores the sign of the 16-bit
					// value: "FF83" gives 65411, which casts to -125 and divides to -12.5, while
					// "020D" gives 525 and 52.5.
					int lat_int = (short) Integer.parseInt(lat_str, 16);
					int lon_int = (short) Integer.parseInt(lon_str, 16);
					double lat = lat_int / 10d;
					double lon = lon_int / 10d;
					double[] result = new double[] {lat, lon};
					
					return result;
				} catch (NumberFormatException e) {
					// Non-hex values are reported as null, the same as a missing key.
					return null;
				}
			} else if ("{XC_AUT}".equals(header)) {
				throw new GatewayAuthException();
			} else {
				throw new GatewayExecutionException("request execution fail: " 
						+ content);
			}
		} else {
			throw new IllegalArgumentException("argument ip can not be null or empty");
		}
	}
	
	@Override
	public void setGatewayGeolocation(String ip, double langtitude,
			double longtitude, String password) throws IOException {
		if (ip != null && ip.length() > 0) {
			// Scaling to tenths and casting truncates toward zero, so 52.57 becomes 525.
			short lan_int = (short) (langtitude * 10);
			short lon_int = (short) (longtitude * 10);
			// %04X on a Short prints the unsigned 16-bit form, so -125 becomes "FF83" and 525
			// becomes "020D", the inverse of the parsing in getGatewayGeolocation.
			String lan_str = String.format("%04X", lan_int);
			String lon_str = String.format("%04X", lon_int);
			
			// Longitude goes before latitude, matching the placeholder order of SET_LOCATION.
			String requestUrl = String.format(SET_LOCATION, ip, lon_str, lan_str, password == null ? "" : password);
			URL url = new URL(requestUrl);
			HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
			urlConn.setConnectTimeout(2000);
			urlConn.setReadTimeout(2000);
			
			InputStream is = urlConn.getInputStream();
			byte[] buffer = new byte[512];
			int c = -1;
			StringBuilder sb = new StringBuilder();
			while ((c = is.read(buffer)) != -1) {
				sb.append(new String(buffer, 0, c));
			}
			String content = sb.toString();
			if (content.length() < 8) {
				throw new GatewayExecutionException("Server response format error: " + content);
			}
			
			String header = content.substring(0, 8);
			if ("{XC_SUC}".equals(header)) {
				// Success carries no payload; only the header is checked.
				return;
			} else if ("{XC_AUT}".equals(header)) {
				throw new GatewayAuthException();
			} else {
				throw new GatewayExecutionException("request execution fail: " 
						+ content);
			}
		}
		else {
			throw new IllegalArgumentException("argument ip can not be null or empty");
		}
	}
	

	@Override
	public String searchGeolocation(String address) throws IOException {

		if (address != null && address.length() > 0) {
			// Encoding keeps spaces and reserved characters in the address from breaking the query
			// string.
			address = URLEncoder.encode(address, "UTF-8");
			URL url = new URL(WEB_SERVICE_API + address);
			HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
			urlConn.setConnectTimeout(2000);
			urlConn.setReadTimeout(10000);
			
			int statusCode = urlConn.getResponseCode();
			switch (statusCode) {
				case HttpURLConnection.HTTP_OK:
					InputStream is = urlConn.getInputStream();
					byte[] buffer = new byte[512];
					int c = -1;
					// Bytes are collected whole and decoded as UTF-8 once, so a multi-byte
					// character split across two 512-byte reads stays intact.
					ByteArrayOutputStream sb = new ByteArrayOutputStream();
					while ((c = is.read(buffer)) != -1) {
						sb.write(buffer, 0, c);
					} 
					return sb.toString("UTF-8");
					
				default:
					// Any status other than 200 becomes an IOException without the body being
					// read.
					throw new IOException("http response status is not OK");
			}

		}  else {
			throw new IllegalArgumentException("argument address is invalid");
		}
		
	}

	@Override
	public Map<String, double[]> resolveGeolocation(String jsonText) throws JSONException {
		// Expects a JSON array of objects; getJSONObject throws JSONException for an element that
		// is not an object.
		JSONTokener tokener = new JSONTokener(jsonText);
		JSONArray array = new JSONArray(tokener);

		Map<String, double[]> result = new HashMap<>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.getJSONObject(i);
			// Entries lacking any of the three keys are skipped silently.
			if (item.has("display_name") && item.has("lat") && item.has("lon")) {
				String key = item.getString("display_name");
				String lat = item.getString("lat");
				String lon = item.getString("lon");
				try {
					// An unparsable lat or lon drops only that entry.
					double latitude = Double.valueOf(lat);
					double lontitude = Double.valueOf(lon);
					double[] geolocation = new double[] {latitude, lontitude};
					// Keys are display names, so a later entry with the same name replaces an
					// earlier one; an empty array yields an empty map.
					result.put(key, geolocation);
				} catch (NumberFormatException e) {}
			}
		}

		return result;
	}
}
