/*
 * Reads and changes gateway settings over two channels. setGatewaySetting broadcasts a plain-text
 * SET/AUTH request over UDP and reports the parsed reply through a GatewaySettingCallback instead
 * of throwing. The remaining methods call the gateway's HTTP command endpoint with GetSI, getntp
 * or SetSV commands and check an eight-character status prefix. They throw GatewayAuthException
 * for {XC_AUT} and GatewayExecutionException for other failures. getKoppFreq, setKoppFreq and
 * isRFCrcOk share doHttpRequest, which reads the full body and parses the JSON after the prefix,
 * and the NTP methods convert between dotted IPv4 text and an eight-digit hex form.
 */
package de.dorvavan.java.services.impl;

import de.dorvavan.exception.AuthErrorException;
import de.dorvavan.exception.ErrorException;
import de.dorvavan.java.services.GatewayAuthException;
import de.dorvavan.java.services.GatewayExecutionException;
import de.dorvavan.java.services.GatewaySettingCallback;
import de.dorvavan.java.services.GatewaySettingService;
import de.dorvavan.java.util.NetworkUtil;
import de.dorvavan.java.util.Util;
import de.dorvavan.message.Gateway;
import de.dorvavan.message.MessageFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GatewaySettingServiceImpl implements GatewaySettingService {
	
	private static final String GET_SI = "http://%s/command?XC_FNC=GetSI&XC_PASS=%s";
	
	/**
	 * This is SetSV with the id fixed to SID; FNC_SET_SV takes the id as a placeholder instead
	 * (VID, KFS, NTP).
	 */
	private static final String SET_SI = "http://%s/command?XC_FNC=SetSV&id=SID&data=%s&XC_PASS=%s";

	private static final String FNC_SET_SV = "http://%s/command?XC_FNC=SetSV&id=%s&data=%s&XC_PASS=%s";
	
	private static final String GET_NTP = "http://%s/command?XC_FNC=getntp&XC_PASS=%s";


	/**
	 * Holds the gateway of the latest setGatewaySetting call; it is instance state shared by all
	 * calls on this object.
	 */
	private Gateway currentGateway;
	
	private static Log logger = LogFactory.getLog(GatewaySettingServiceImpl.class);
	
	@Override
	public void setGatewaySetting(Gateway gateway, String adminPassword,
			String setting, GatewaySettingCallback callback) {
		currentGateway = gateway;
	
		// The request body is a SET line with the target MAC address, then an AUTH line with the
		// Base64-encoded admin password, then the caller's setting text as given.
		StringBuilder sbRequest = new StringBuilder();
		//Set Mac address
		sbRequest.append("SET:").append(gateway.getMacAddress()).append("\n")
				 .append("AUTH:").append(Util.base64Encode(adminPassword).trim()).append("\n");

        sbRequest.append(setting);
        
        DatagramSocket socket = null;
		try {
			// Binds local port 19883 on the gateway's bind address; the two-second timeout applies
			// to the receive below.
			socket = new DatagramSocket(19883, gateway.getBindAddress());
			socket.setSoTimeout(2000);
			// The packet goes to the network broadcast address on port 1901, not to the gateway's
			// own IP.
			DatagramPacket dp = new DatagramPacket(
					sbRequest.toString().getBytes(),
					sbRequest.toString().getBytes().length,
					InetAddress.getByName(NetworkUtil.getBroadcastAddress()), 1901);
			socket.send(dp);
			
			//DatagramPacket list to receive update packet
			byte[] buffer = new byte[512];
	        DatagramPacket recvPacket = new DatagramPacket(buffer, buffer.length);
	        // Waits for one reply of at most 512 bytes; a timeout throws SocketTimeoutException,
	        // an IOException, which ends in callback.onError.
	        socket.receive(recvPacket);
	        String msg = new String(buffer, 0, recvPacket.getLength());
	        //通过UPD返回的响应信息，取到设置更新后的网关信息。 
	        Gateway gatewayUpdate = MessageFactory.getInstance().parserGateway(recvPacket, msg);

	        if (!gatewayUpdate.getMacAddress().equals(currentGateway.getMacAddress())) {
	        }
	        
			if(callback != null) {
				callback.onSuccess(gatewayUpdate);
			}
		} catch (IOException e) {
			// Socket creation, send and receive failures all end here; each calls onError when a
			// callback is present.
			logger.error("Error occurs. gateway.", e);
			if (callback != null) {
				callback.onError();
			}
			return;
		} catch (AuthErrorException e) {
			// The MAC passed to the callback is the one carried by the authentication error event.
			String macAddr = e.getAuthErrorEvent().getMacAddress();
			if (!currentGateway.getMacAddress().equals(macAddr)) {
			}
			
			if (callback != null) {
				callback.onAuthError(macAddr); 
			}
			return;
		} catch (ErrorException e) {
			//报错，进行报错处理，在这里可以直接进行报错处理，也可以将报错信息返回给调用函数进行处理。
			if(callback != null) {
				callback.onError();
			}
			return;
		} finally {
			// Once created, the socket is closed on every path, which frees port 19883 for the
			// next call.
			if (socket != null) {
				socket.close();
			}
		}

	}


	@Override
	public String getSystemID(String ipAddress, String password)
			throws IOException, JSONException {
		if (ipAddress == null) {
			throw new NullPointerException("argument ipAddress can not be null");
		}
		else if (ipAddress.length() <= 0) {
			throw new NullPointerException("argument ipAddress can not be empty");
		}
		
		// Uses the same GetSI command as getKoppFreq and isRFCrcOk, but reads and parses the reply
		// inline instead of through doHttpRequest.
		String requestUrl = String.format(GET_SI, ipAddress, password == null ? "" : password);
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
			String jsonValue = content.substring(8);
			JSONTokener tokener = new JSONTokener(jsonValue);
			JSONObject jsonObj = new JSONObject(tokener);
			String sid = null;
			// A missing SID yields an empty string; a present one is upper-cased.
			if (jsonObj.has("SID")) {
				sid = (String) jsonObj.get("SID");
			}

			if (sid != null) {
				sid = sid.toUpperCase();
			}
			else {
				sid = "";
			}
			return sid;
		}
		else if ("{XC_AUT}".equals(header)) {
			throw new GatewayAuthException();
		}
		else {
			throw new GatewayExecutionException("request execution fail: " 
					+ content);
		}
	}


	@Override
	public boolean setSystemID(String ipAddress, String password, String sid) throws IOException, JSONException {
		// The sid is inserted into the URL as given.
		String strUrl = String.format(SET_SI, ipAddress, sid, password == null ? "" : password);
		URL url = new URL(strUrl);

		HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();

		BufferedReader br = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
		// The first line must start with the status prefix; the rest of the body is ignored.
		String content = br.readLine();	//Get the first line. 
		if (content.length() < 8) {
			throw new GatewayExecutionException("Server response format error: " + content);
		}
		
		String header = content.substring(0, 8);
		if ("{XC_SUC}".equals(header)) {
			return true;
		}
		else if ("{XC_AUT}".equals(header)) {
			throw new GatewayAuthException();
		}
		else {
			throw new GatewayExecutionException("request execution fail: " 
					+ content);
		}
	}


	@Override
	public boolean setVendorID(String ipAddress, String password, String vid) throws IOException, JSONException {
		// Uses the same SetSV command as setSystemID, but with id VID.
		String strUrl = String.format(FNC_SET_SV, ipAddress, "VID", vid, password == null ? "" : password);
		URL url = new URL(strUrl);
		HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
		BufferedReader br = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
		String content = br.readLine();	//Get the first line. 
		if (content.length() < 8) {
			throw new GatewayExecutionException("Server response format error: " + content);
		}
		
		String header = content.substring(0, 8);
		if ("{XC_SUC}".equals(header)) {
			return true;
		}
		else if ("{XC_AUT}".equals(header)) {
			throw new GatewayAuthException();
		}
		else {
			throw new GatewayExecutionException("request execution fail: " 
					+ content);
		}
	}


	@Override
	public String getKoppFreq(String ipAddress, String password)
			throws IOException, JSONException {
		String strUrl = String.format(GET_SI, ipAddress, password == null ? "" : password);
		// GetSI returns the full settings object; only the KFS entry is used here, with an empty
		// string when it is absent.
		JSONObject json = doHttpRequest(strUrl);
		if (json.has("KFS")) {
			return json.getString("KFS");
		}
		else {
			return "";
		}

	}


	@Override
	public void setKoppFreq(String ipAddress, String password, String freq) throws IOException, JSONException {
		String strUrl = String.format(FNC_SET_SV, ipAddress, "KFS", freq, password == null ? "" : password);
		// The parsed reply is discarded; success means doHttpRequest returned without throwing.
		doHttpRequest(strUrl);
	}

	
	
	/**
	 * Returns the JSON object that follows {XC_SUC}, or null when nothing follows it, and throws
	 * for the other prefixes.
	 */
	static JSONObject doHttpRequest(String requestUrl) throws IOException, JSONException {
		InputStream is = null;
	    try {
	        URL url = new URL(requestUrl);
	        HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
	        urlConn.setConnectTimeout(2000);
	        urlConn.setReadTimeout(2000);
	        is = urlConn.getInputStream();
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
				String jsonValue = content.substring(8);
				// A success prefix with nothing after it returns null rather than an object.
				if (jsonValue.length() > 0) {
					JSONTokener tokener = new JSONTokener(jsonValue);
					JSONObject jsonObj = new JSONObject(tokener);
					return jsonObj;
				}
				else {
					return null;
				}
			}
			else if ("{XC_AUT}".equals(header)) {
				throw new GatewayAuthException();
			}
			else {
				throw new GatewayExecutionException("request execution fail: " 
						+ content);
			}

	    } finally {
	        if (is != null) {
	           try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
	        }
	    }
	}


	@Override
	public boolean isRFCrcOk(String ipAddress, String password)
			throws SocketTimeoutException, IOException, JSONException {
		String strUrl = String.format(GET_SI, ipAddress, password == null ? "" : password);
		JSONObject json = doHttpRequest(strUrl);
		// A reply without rfCRC counts as OK; otherwise the value must equal ok, ignoring case.
		if (json.has("rfCRC")) {
			String ok =  json.getString("rfCRC");
			return ok.equalsIgnoreCase("ok");
		}
		else { 
			return true;
		}
	}


	@Override
	public String getNTPServer(String ipAddress, String password)
			throws SocketTimeoutException, IOException, JSONException {
		if (ipAddress == null) {
			throw new NullPointerException("argument ipAddress can not be null");
		}
		else if (ipAddress.length() <= 0) {
			throw new NullPointerException("argument ipAddress can not be empty");
		}
		String requestUrl = String.format(GET_NTP, ipAddress, password == null ? "" : password);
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
		// getntp answers either with a status prefix or, on success, with eight hex digits and no
		// prefix, so the header is checked against both forms.
		if ("{XC_AUT}".equals(header)) {
			throw new GatewayAuthException();
		}
		else if ("{XC_ERR}".equals(header)) {
			throw new GatewayExecutionException("request execution fail: " 
					+ content);
		}
		else if (header.matches("[0-9A-F]+")) {
			// The all-F value maps to a fixed server address, mirroring setNTPServer.
			if (header.equals("FFFFFFFF")) {
				return "216.239.35.0";
			}
			else {
				String ntpIP = "";
				ntpIP += Integer.parseInt(header.substring(0, 2), 16) + ".";
				ntpIP += Integer.parseInt(header.substring(2, 4), 16) + ".";
				ntpIP += Integer.parseInt(header.substring(4, 6), 16) + ".";
				ntpIP += Integer.parseInt(header.substring(6, 8), 16);
				return ntpIP;
			}
		}
		else {
			throw new GatewayExecutionException("request execution fail: " 
					+ content);
		}

	}


	@Override
	public boolean setNTPServer(String ipAddress, String password,	String ntpServerIP) throws SocketTimeoutException, IOException, JSONException {
		if (ntpServerIP == null || ntpServerIP.length() == 0) {
			throw new IllegalArgumentException("ntp server ip is empty");
		}
		String[] parts = ntpServerIP.split("\\.");
		// Fewer than four dot-separated parts is rejected; parts beyond the fourth are ignored.
		if (parts.length < 4) {
			throw new IllegalArgumentException("ntp server ip invalid");
		}
		String ntp = "";
		// The fixed default address is sent as FFFFFFFF, which getNTPServer turns back into that
		// address.
		if (ntpServerIP.equals("216.239.35.0")) {
			ntp = "FFFFFFFF";
		}
		else {
			
			for (int i = 0; i < 4; i++) {
				String part = parts[i];
				// Each part is read as decimal; a non-numeric part throws NumberFormatException.
				int n = Integer.valueOf(part);
				String hex = Integer.toHexString(n).toUpperCase();
				if (hex.length() < 2) {
					hex = "0" + hex;
				}
				ntp += hex;
			}
		}
		String strUrl = String.format(FNC_SET_SV, ipAddress, "NTP", ntp, password == null ? "" : password);
		URL url = new URL(strUrl);
		HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
		BufferedReader br = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
		// Only the first line of the reply is checked for the status prefix.
		String content = br.readLine();	//Get the first line. 
		if (content.length() < 8) {
			throw new GatewayExecutionException("Server response format error: " + content);
		}
		
		String header = content.substring(0, 8);
		if ("{XC_SUC}".equals(header)) {
			return true;
		}
		else if ("{XC_AUT}".equals(header)) {
			throw new GatewayAuthException();
		}
		else {
			throw new GatewayExecutionException("request execution fail: " 
					+ content);
		}
	
	}

}
