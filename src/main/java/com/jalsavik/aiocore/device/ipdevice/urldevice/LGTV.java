/*
 * Controls a TV over HTTP on fixed port 8080 and over UDP on fixed port 7070. sendCommand looks up
 * the function's control value and routes it. Values starting with "U" go to sendCommandUdp, which
 * builds a checksummed binary datagram, and all others go to sendCommandHttp, which posts an XML
 * key command. Both paths first call retriveSessionID, which posts the pair code (the password
 * field) to the auth URL and reads the session id from the reply. Each command therefore costs one
 * extra HTTP round trip and fails if that exchange fails.
 */
package com.jalsavik.aiocore.device.ipdevice.urldevice;

import com.jalsavik.aiocore.Command;
import com.jalsavik.aiocore.ExecuteCommandResultEvent;
import com.jalsavik.aiocore.device.ipdevice.httpdevice.HttpPostDevice;
import com.jalsavik.aiocore.logger.LoggerFactory;
import com.jalsavik.aiocore.transmission.http.HttpClient;
import com.jalsavik.aiocore.transmission.http.HttpClientFactory;
import com.jalsavik.aiocore.transmission.udp.UdpClient;
import com.jalsavik.aiocore.transmission.udp.UdpClientFactory;
import com.jalsavik.aiocore.utils.Utils;

import java.io.IOException;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.zip.CRC32;

public class LGTV extends HttpPostDevice {

	private static final String AUTH_URL = "/hdcp/api/auth";
	/**
	 * The "%@" placeholders are replaced with "%s" just before String.format is called.
	 */
	private static final String SESSION_ID_REQUEST_BODY = "<?xml version=\"1.0\" encoding=\"utf-8\"?><auth><type>%@</type><value>%@</value></auth>";
	private static final String COMMAND_REQUEST_BODY = "<?xml version=\"1.0\" encoding=\"utf-8\"?><command><session>%@</session><type>HandleKeyInput</type><value>%@</value></command>";
	private static final String UDP_PORT = "7070";
	private static final String HTTP_PORT = "8080";
	
	/**
	 * Null when no UDP factory was given; UDP commands then fail while HTTP commands still work.
	 */
	private UdpClient udpClient;

	public LGTV(HttpClientFactory httpFactory,UdpClientFactory udpFactory,LoggerFactory loggerFactory) {
		super(httpFactory,loggerFactory);
		if(udpFactory != null){
			udpClient = udpFactory.getUdpClient(UdpClientFactory.UdpClientType.DEFAULT);
		}
	}

	@Override
	public synchronized ExecuteCommandResultEvent sendCommand(Command command) {
		String controlValue = deviceInfo.getCode(command.getFunction());
		if(!isNotEmpty(controlValue)){
			ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, false, command, "controlValue is empty");
			return event;
		}
		boolean success = true;
		// The prefix check is case-sensitive, so a value starting with a lowercase "u" goes over
		// HTTP.
		if(controlValue.startsWith("U")){
			success = sendCommandUdp(command);
		}else{
			success = sendCommandHttp(command);
		}
		ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, success, command, null);
		return event;
	}

	private boolean sendCommandHttp(Command command) {
		String controlValue = deviceInfo.getCode(command.getFunction());
		if(!isNotEmpty(controlValue)){
			return false;
		}
		String controlUrl = deviceInfo.controlUrl;
		// Uses a built-in path when deviceInfo gives no control URL.
		if (controlUrl == null) {
			controlUrl = "/hdcp/api/dtv_wifirc";
		}
		String strUrl = String.format("http://%s:%s%s", ipAddress, HTTP_PORT, controlUrl);
		String sessionId = retriveSessionID();
		if (isNotEmpty(sessionId)) {
			HashMap<String, String> properties = new HashMap<String, String>();
			properties.put("Content-Type", "application/atom+xml");
			String strFormat = COMMAND_REQUEST_BODY.replace("%@", "%s");
			// The session id fills the first placeholder and the control value the second: session
			// "12" with value "24" gives <session>12</session>...<value>24</value>.
			String body = String.format(strFormat, sessionId, controlValue);
			boolean success = sendHttpRequestIgnoreResponse(HttpClient.HttpRequestType.POST, strUrl, body.getBytes(), user, password, properties,false);
			return success;
		}
		return false;
	}

	private boolean sendCommandUdp(Command command) {
		if(udpClient == null){
			if(logger != null){
				logger.error("udp client is null");
			}
			return false;
		}
		String controlValue = deviceInfo.getCode(command.getFunction());
		// Removes every "U" in the value, not only the leading one, and leaves the text that
		// Utils.toByte converts.
		controlValue = controlValue.replace("U", "");
		if(!isNotEmpty(controlValue)){
			return false;
		}
		String sessionId = retriveSessionID();
		if (!isNotEmpty(sessionId)) {
			return false;
		}
		byte[] body = buildUDPpayload(controlValue, sessionId);
		if (body.length == 0) {
			return false;
		}
		udpClient.setRemoteHost(ipAddress);
		udpClient.setRemotePort(Integer.parseInt(UDP_PORT));
		try {
			udpClient.sendRequest(body);
			return true;
		}catch (IllegalArgumentException e) {
			if(logger != null){
				logger.error("", e);
			}
			return false;
		}catch (SocketException e) {
			if(logger != null){
				logger.error("", e);
			}
			return false;
		}catch (IOException e) {
			if(logger != null){
				logger.error("", e);
			}
			return false;
		}
	}

	/**
	 * The packet is 4 checksum bytes, then 4 session bytes in little-endian order, then the
	 * command bytes; session "5" puts 05 00 00 00 in bytes 4 to 7.
	 */
	private byte[] buildUDPpayload(String controlValue, String sessionId) {
		
		byte[] commandBytes = Utils.toByte(controlValue);
		// The session id must parse as a decimal int, or Integer.valueOf throws
		// NumberFormatException.
		int sessionNumber = Integer.valueOf(sessionId);
		ByteBuffer bb = ByteBuffer.allocate(4);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		bb.putInt(sessionNumber);
		byte[] sessionBytes = bb.array();
		int length = 4 + commandBytes.length + sessionBytes.length;
		byte[] payloadBytes = new byte[length];
		// Bytes 0 to 3 stay zero here, so the CRC below is computed over the packet with an empty
		// checksum field.
		System.arraycopy(sessionBytes, 0, payloadBytes, 4, sessionBytes.length);
		System.arraycopy(commandBytes, 0, payloadBytes, (4+sessionBytes.length), commandBytes.length);
		
		CRC32 crc32 = new CRC32();
		crc32.update(payloadBytes, 0, payloadBytes.length);
		long crc = crc32.getValue();
		// Writes the low 32 bits of the CRC into bytes 0 to 3, least significant byte first.
		for(int i=0;i<4;i++){
			int shift = i*8;
			byte crcByte = (byte) (crc >>> shift);
			payloadBytes[i] = crcByte;
		}
		return payloadBytes;
	}

	private String retriveSessionID() {
		
		String strUrl = String.format("http://%s:%s%s", ipAddress, HTTP_PORT, AUTH_URL);
		HashMap<String, String> properties = new HashMap<String, String>();
		properties.put("Content-Type", "application/atom+xml");
		String pairCode = getPairCode();
		if(!isNotEmpty(pairCode)){
			return null;
		}
		String strFormat = SESSION_ID_REQUEST_BODY.replace("%@", "%s");
		String body = String.format(strFormat, "AuthReq", pairCode);
		// The password serves both as the pair code in the body and as the request credential.
		byte[] rsp = sendHttpSynRequest(HttpClient.HttpRequestType.POST, strUrl, body.getBytes(), user, password, properties, false);
		if(rsp == null){
			return null;
		}
		String response = new String(rsp);
		// Keeps only the text between the first "<session>" and the first "</session>"; a reply
		// without "<session>" gives null.
		if (response.contains("<session>")) {
			int start = response.indexOf("<session>");
			int end = response.indexOf("</session>");
			String id = response.substring(start + "<session>".length(),end);
			return id;
		}
		return null;
	}

	private String getPairCode() {
		return password;
	}
}
