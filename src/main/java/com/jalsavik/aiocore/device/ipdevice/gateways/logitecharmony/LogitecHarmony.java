/*
 * Sends commands to a hub over an XMPP-style TCP session on port 5222, after getting a user auth
 * token from an HTTPS JSON service. Each command or config fetch runs the same chain: token, then
 * an identity read over a short-lived first connection, then a Base64 credential, then a second
 * connection with a stream open, SASL PLAIN auth and the actual request. The token is cached in a
 * public field, so the email and password are posted only until a token is held. The inherited
 * httpClient and tcpClient are reused for every exchange, and each connection is closed in a
 * finally block.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.logitecharmony;

import com.jalsavik.aiocore.Command;
import com.jalsavik.aiocore.ExecuteCommandResultEvent;
import com.jalsavik.aiocore.device.Device;
import com.jalsavik.aiocore.device.ipdevice.gateways.Gateway;
import com.jalsavik.aiocore.device.ipdevice.gateways.logitecharmony.config.HarmonyConfig;
import com.jalsavik.aiocore.device.ipdevice.gateways.logitecharmony.config.HarmonyConfigException;
import com.jalsavik.aiocore.device.ipdevice.gateways.logitecharmony.config.LogitecHarmonyConfig;
import com.jalsavik.aiocore.logger.LoggerFactory;
import com.jalsavik.aiocore.transmission.http.HttpClient;
import com.jalsavik.aiocore.transmission.http.HttpClientFactory;
import com.jalsavik.aiocore.transmission.tcp.TcpClientFactory;
import com.jalsavik.aiocore.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Random;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class LogitecHarmony extends Gateway {
	
	public static final String TypeName = "harmony";
	private static final String USER_AUTH_TOKEN_URL = "https://svcs.myharmony.com/CompositeSecurityServices/Security.svc/json/GetUserAuthToken";
	private static final String STREAM_REQ = "<stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0' to='x.com'>\r\n";
	private static final String GET_IDENTITY_REQ = "<iq type=\"get\" id=\"3174962747\" from=\"guest\"><oa xmlns=\"connect.logitech.com\" mime=\"vnd.logitech.connect/vnd.logitech.pair\">token=%s:name=1vm7ATw/tN6HXGpQcCs/A5MkuvI#iOS6.0.1#iPhone</oa></iq>";
	private static final String AUTH_REQ = "<auth xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\" mechanism=\"PLAIN\">%s</auth>\r\n";
	/**
	 * Placeholders in order are the iq type, the request id, the sender identity, the suffix after
	 * "engine?" and the body text.
	 */
	public static final String BASE_REQ = "<iq type=\"%s\" id=\"%s\" from=\"%s\"><oa xmlns=\"connect.logitech.com\"\tmime=\"vnd.logitech.harmony/vnd.logitech.harmony.engine?%s\">%s</oa></iq>\r\n";
	private static final String SEND_IR_CMD_MIME = "holdAction";
	/**
	 * The press is sent with timestamp 0, and the release carries the milliseconds elapsed since
	 * the press.
	 */
	private static final String SEND_IR_CMD_PRESS = "status=press:action=%s:timestamp=%s";	
	private static final String SEND_IR_CMD_RELEASE = "status=release:action=%s:timestamp=%s";
	private static final String SEND_ACTIVITY_CMD_MIME = "startActivity";
	private static final String SEND_ACTIVITY_CMD_CONTENT = "activityId=%s:timestamp=%s";

	/**
	 * Once this holds a non-empty value, getToken returns it without any HTTP call.
	 */
	public String token;
	
	/**
	 * A null factory leaves that client unset; every logging call checks logger for null first.
	 */
	public LogitecHarmony(HttpClientFactory httpFactory, TcpClientFactory tcpFactory, LoggerFactory loggerFactory) {
		if (httpFactory != null) {
			this.httpClient = httpFactory.getHttpClient(HttpClientFactory.HttpClientType.DEFAULT);
		}
		
		if (tcpFactory != null) {
			this.tcpClient = tcpFactory.getTcpClient(TcpClientFactory.TcpClientType.DEFAULT);
		}
		if (loggerFactory != null) {
			this.logger = loggerFactory.getLogger(LoggerFactory.LoggerType.DEFAULT, LogitecHarmony.class);
		}
		
	}
	
	@Override
	public synchronized ExecuteCommandResultEvent sendCommand(Command command)
	{
		// A device whose type is "CODE" in any case takes the IR path using the command's code;
		// any other type starts an activity whose id is the device address.
		Device device = (Device)command.getParameter("device");
		if (device == null){
			if (logger!=null)
			logger.warn("device is null");
			return new ExecuteCommandResultEvent(this, false, command, "device is null");
		}
		
		if (device.type == null || device.type.length() <= 0){
			if (logger != null)
			logger.warn("device type is null or empty");
			return new ExecuteCommandResultEvent(this, false, command, "device type is null or empty");
		}
		
		try {
			// getIdentity opens and closes its own connection, so it must finish before connect()
			// opens the session used for auth and the command.
			String token = getToken();
			String identity = getIdentity(token);
			String credential = encodeIdentity(identity);
			
			connect();
			sendStreamRequest();
			auth(credential);
			if (device.type.equalsIgnoreCase("CODE")) {
				String ircode = command.getCode();
				if (ircode == null || ircode.length() <= 0 ){
					if (logger != null)
						logger.warn("ir codes not exist");
						return new ExecuteCommandResultEvent(this, false, command, "ir codes not exist");
				}
				this.sendIRCommand(ircode, identity);
			} else {
				String activityId = device.address;
				if (activityId == null || activityId.length() <= 0 ){
					if (logger != null)
						logger.warn("activity id not exist");
						return new ExecuteCommandResultEvent(this, false, command, "activity id not exist");
				}
				this.sendActivityCommand(activityId, identity);
			}
			
			return new ExecuteCommandResultEvent(this, true, command, null);
		} catch (Exception e){
			if (logger != null)
				logger.warn("send harmony ir command error", e);
			return new ExecuteCommandResultEvent(this, false, command, e.getMessage());
		} finally {
			// This also runs after the early returns for a missing code or activity id, which
			// happen after auth has already succeeded.
			tcpClient.disconnect();
		}
	}
	
	/**
	 * Posts the password and email as JSON and reads GetUserAuthTokenResult.UserAuthToken from the
	 * reply. JSONObject.quote adds the quotes and escapes, so a password ab"c is sent as "ab\"c".
	 * Any status other than 200 throws.
	 */
	public String getToken() throws NullPointerException, UnsupportedEncodingException, IOException, JSONException, LogitecHarmonyXmlException
	{
		if (this.token != null && this.token.length() > 0){
			return token;
		}
		
		try {
			httpClient.setUrl(USER_AUTH_TOKEN_URL);
			httpClient.setHttpConnTimeout(2000);
			httpClient.setHttpReadTimeout(5000);
			httpClient.addRequestProperty("Content-Type", "application/json; charset=utf-8");	
			httpClient.setRequestMethod(HttpClient.HttpRequestType.POST);
			//build request parameter
			String param = String.format("{\"password\":%s, \"email\":%s}", JSONObject.quote(this.password), JSONObject.quote(this.user));
			httpClient.sendRequest(param.getBytes("UTF-8"));
			
			int code = httpClient.getResponseCode();
			switch(code) {
			case HttpURLConnection.HTTP_OK:
				String response = new String(httpClient.getResponseBody(1024), "UTF-8");
				JSONTokener parser = new JSONTokener(response);
				JSONObject json = new JSONObject(parser);
				JSONObject userAuthTokenResult = json.getJSONObject("GetUserAuthTokenResult");
				this.token = userAuthTokenResult.getString("UserAuthToken");
				return token;
			default:
				throw new LogitecHarmonyXmlException("get user token from internet error with status code " + code);
			}
		} finally {
			// The HTTP client is released whether the token was read or an exception was thrown.
			httpClient.release();
		}
	}
	
	/**
	 * Makes a 10-digit decimal id from a random long. Its absolute value is written out, padded
	 * with trailing zeros, then cut to 10 characters: 42 becomes "4200000000", and 12345678901234
	 * becomes "1234567890".
	 */
	private String generateRequestID() {
		Random random = new Random();
		long num = random.nextLong();
		if (num < 0) {
			num = 0 - num;
		}
		String s = Long.toString(num);
		while (s.length() < 10) {
			s = s + "0";
		}
		
		return s.substring(0, 10);
	}
	
	/*press->release*/
	private boolean sendIRCommand(String action, String from) throws SocketTimeoutException, IOException
	{
		try {
			long pressTime = System.currentTimeMillis();
			String pressContent = String.format(SEND_IR_CMD_PRESS, action, 0);
			String requestID = generateRequestID();
			String pressReq = String.format(BASE_REQ,"render", requestID, from, SEND_IR_CMD_MIME, pressContent);
			
			tcpClient.sendRequset(pressReq.getBytes("UTF-8"));
			tcpClient.readOnePacket(1024);
			
			long releaseTime = System.currentTimeMillis();
			long timestamp = releaseTime - pressTime;
			
			requestID = generateRequestID();
			pressContent = String.format(SEND_IR_CMD_RELEASE, action, timestamp);
			pressReq = String.format(BASE_REQ,"render", requestID, from, SEND_IR_CMD_MIME, pressContent);
			tcpClient.sendRequset(pressReq.getBytes("UTF-8"));
			tcpClient.readOnePacket(1024);
			
			return true;
		} catch (Throwable e){
			throw e;
		}
	}
	
	/**
	 * Sends one startActivity iq with the activity id and a random number as the timestamp.
	 */
	private boolean sendActivityCommand(String activityId, String from) throws SocketTimeoutException, IOException
	{
		try {
			
			Random random = new Random();
		    final int MAX = Integer.MAX_VALUE;
		    // random number from 1 to MAX, truncated to a short
		    int zeroToMaxMinusOne = random.nextInt(MAX);
		    // The cast keeps only the low 16 bits, so the value can be anywhere from -32768 to
		    // 32767; 70000 plus 1 is 70001, which becomes 4465.
		    short oneToMax = (short)(zeroToMaxMinusOne + 1);
			
			String content = String.format(SEND_ACTIVITY_CMD_CONTENT, activityId, oneToMax);
			String requestID = generateRequestID();
			String req = String.format(BASE_REQ, "startActivity", requestID, from, SEND_ACTIVITY_CMD_MIME, content);
			
			tcpClient.sendRequset(req.getBytes("UTF-8"));
			tcpClient.readOnePacket(1024);
			
			return true;
		} catch (Throwable e){
			throw e;
		}

	}
	
	/**
	 * Opens the XMPP stream on the current connection. The server's reply is read and dropped
	 * before auth is sent.
	 */
	private boolean sendStreamRequest() throws UnsupportedEncodingException, IOException {
		String streamReq = String.format(STREAM_REQ);
		this.tcpClient.sendRequset(streamReq.getBytes("UTF-8"));
		this.tcpClient.readOnePacket(1024);
		return true;
	}
	
	/**
	 * Sends the pairing request with the token, parses the oa element's text and returns the first
	 * non-empty value after an "identity=" field split on ':'. For example, "a=1:identity=abc:b=2"
	 * gives "abc". The connection is closed on return, so callers must reconnect.
	 */
	private String getIdentity(String token) throws UnsupportedEncodingException, IOException, ParserConfigurationException, SAXException, LogitecHarmonyXmlException {

		try {
			connect();
			String req = String.format(GET_IDENTITY_REQ, token);
			tcpClient.sendRequset(req.getBytes("UTF-8"));
			InputStream in = tcpClient.getResponseInputStream();
			byte[] tmp = new byte[5];
			// The first five reply bytes are taken from the raw stream, and only the packet read
			// after them goes to the XML parser.
			in.read(tmp, 0, 5);
			tmp = tcpClient.readOnePacket(1024);
			String r = getCDATA(new String(tmp, "UTF-8"));
			String[] idenities = r.split(":");

			for (String identity: idenities) {
				if (identity.startsWith("identity=")) {
					identity = identity.substring(9);
					if (identity.length() > 0) {
						return identity;
					}
				}
			}
			throw new LogitecHarmonyXmlException("do not get identity uuid");
		} finally {
			tcpClient.disconnect();
		}
	}
	
	/**
	 * Sends the Base64 credential with the PLAIN mechanism. Only a reply packet that starts with
	 * "<success" is accepted, and anything else throws.
	 */
	private boolean auth(String credential) throws UnsupportedEncodingException, IOException, LogitecHarmonyXmlException {
		try {
			String req = String.format(AUTH_REQ, credential);
			tcpClient.sendRequset(req.getBytes("UTF-8"));
			
			byte[] rsp = tcpClient.readOnePacket(1024);
			String r = new String(rsp, "UTF-8");
			
			if (!r.startsWith("<success")) {
				throw new LogitecHarmonyXmlException("auth fail");
			}
			 
			return true;
		} catch (Throwable e) {
			throw e;
		}
	}
	
	private String encodeIdentity(String identity) throws UnsupportedEncodingException {
		String tmp = String.format("%s@x.com%s", identity, identity);
		String encoded = Utils.Base64.encodeToString(tmp.getBytes("UTF-8"), false);
		
		return encoded;
	}
	
	/**
	 * Parses with namespaces on and external entities off. It returns the oa element's text only
	 * when the handler saw errorcode 200; otherwise it throws with the handler's error string,
	 * which is null when no oa element was present.
	 */
	private String getCDATA(String xml) throws ParserConfigurationException, SAXException, IOException, LogitecHarmonyXmlException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser parser = factory.newSAXParser();
		
		XMLReader reader=parser.getXMLReader();
		reader.setFeature("http://xml.org/sax/features/namespaces",true);
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		
		LogitecHarmonyXMLHandler handler = new LogitecHarmonyXMLHandler();
		reader.setContentHandler(handler);
		InputSource source = new InputSource(new StringReader(xml));
		reader.parse(source);
		
		if (!handler.hasError()) {
			String identity = handler.getCDATA();
			return identity;
		} else {
			throw new LogitecHarmonyXmlException(handler.getErrorString());
		}
	}
	
	/**
	 * Uses the inherited ipAddress with fixed 2000 ms connect and read timeouts.
	 */
	private void connect() throws SocketTimeoutException, SocketException, IOException{
		tcpClient.setRemoteHost(this.ipAddress);
		tcpClient.setRemotePort(5222);
		tcpClient.setTcpConnTimeout(2000);
		tcpClient.setTcpReadTimeout(2000);

		tcpClient.connect();
	}
	
	/**
	 * Stores the address and credentials on this instance so later sendCommand calls use them. A
	 * token passed in is used for this call only and is not cached. After the same handshake as
	 * sendCommand, the authenticated tcpClient is handed to LogitecHarmonyConfig. Any failure is
	 * wrapped in HarmonyConfigException.
	 */
	public HarmonyConfig getHarmonyConfig(String ipAddress, String user, String password, String token, File localTempateFile) throws HarmonyConfigException {

		try {
			this.ipAddress = ipAddress;
			this.user = user;
			this.password = password;
			if (token == null || token.length() <= 0) {
				token = getToken();
			}
			String identity = getIdentity(token);
			String credential = encodeIdentity(identity);
			
			connect();
			sendStreamRequest();
			auth(credential);
			HarmonyConfig config = new LogitecHarmonyConfig().getConfig(this.tcpClient, localTempateFile, identity);
			return config;
		} catch (Exception e) {
			if (logger != null)
        		logger.warn("get harmony config error", e);
			throw new HarmonyConfigException(e);
		} finally {
			tcpClient.disconnect();
		}
	}
	
	
}
