/*
 * Drives a TV through SOAP posts whose XML is assembled as strings. sendCommand looks up a key
 * code for the command's function in deviceInfo. If one exists, sendCode wraps it in an X_SendKey
 * envelope; otherwise sendText sends the function name itself as text in an X_SendString envelope.
 * Both reuse the one soapClient, start a new request before each post, and return the HTTP status,
 * which sendCommand turns into a success or failure event. setDeviceInfo must be called before
 * sendCommand, because each lookup reads deviceInfo.
 */
package com.jalsavik.aiocore.device.ipdevice.urldevice;

import com.jalsavik.aiocore.Command;
import com.jalsavik.aiocore.ExecuteCommandResultEvent;
import com.jalsavik.aiocore.device.DeviceInfo;
import com.jalsavik.aiocore.device.ipdevice.IPDevice;
import com.jalsavik.aiocore.logger.Logger;
import com.jalsavik.aiocore.logger.LoggerFactory;
import com.jalsavik.aiocore.transmission.soap.SoapClient;
import com.jalsavik.aiocore.transmission.soap.SoapClientFactory;

/**
* Panasonic TV controlled over SOAP: key codes are sent to the configured
* control URL, free text to a fixed one.
*/ 
public class PanasonicTV extends IPDevice implements IPControlable{
	
	private Logger logger;
	/**
	 * Shared by sendCode and sendText; both are synchronized on this device, so their use of the
	 * client does not overlap for one device.
	 */
	private SoapClient soapClient;
	
	private static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
	private static final String SOAP_EVELOPE_START = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">";
	private static final String SOAP_EVELOPE_END = "</s:Envelope>";
	private static final String SOAP_SENDKEY_START = "<u:X_SendKey xmlns:u=\"urn:urn:panasonic-com:service:p00NetworkControl:1\">";
	private static final String SOAP_SENDKEY_END = "</u:X_SendKey>";
	private static final String KEY_CODE_START = "<X_KeyEvent>";
	private static final String KEY_CODE_END = "</X_KeyEvent>";
	private static final String SOAP_SENDTXT_START = "<u:X_SendString xmlns:u=\"urn:urn:panasonic-com:service:p00NetworkControl:1\">";
	private static final String SOAP_SENDTXT_END = "</u:X_SendString>";
	private static final String TXT_START = "<X_String>";
	private static final String TXTE_END = "</X_String>";
	private static final String SOAP_BODY_START = "<s:Body>";
	private static final String SOAP_BODY_END = "</s:Body>";
	
	public PanasonicTV(SoapClientFactory soapFactory, LoggerFactory loggerFactory) {
		if(soapFactory != null){
			soapClient = soapFactory.getSoapClient(SoapClientFactory.SoapClientType.DEFAULT);
		}
		if(loggerFactory != null){
			logger = loggerFactory.getLogger(LoggerFactory.LoggerType.DEFAULT, PanasonicTV.class);
		}
	}

	@Override
	public void setDeviceInfo(DeviceInfo deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	@Override
	public synchronized ExecuteCommandResultEvent sendCommand(Command command) {
		String cmd = command.getFunction();
		// An empty or null function fails at once, and no request is made.
		if (cmd == null || cmd.equals("")) {
			ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(
					this, false, command, "cmd is null");
			return event;
		}
		int httpRspCode;
		String codeToSend = deviceInfo.getCode(cmd);
		// With no code, the function name itself becomes the text: a function "hello" types
		// "hello".
		if (codeToSend == null) {
			httpRspCode = sendText(cmd);
		} else {
			httpRspCode = sendCode(codeToSend);
		}
		// -1 signals a local send failure
		if (httpRspCode >= 0 && httpRspCode < 400) {
			// Any status from 0 to 399 counts as success, so redirects do too; 400 and above, or
			// -1, give a failed event with the code in its message.
			ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(
					this, true, command, null);
			return event;
		}

		ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this,
				false, command, "httpRspCode: " + httpRspCode);
		return event;
	}
	
	private synchronized int sendCode(String code) {
		if(soapClient == null){
			if(logger != null){
				logger.error("soap client is null");
			}
			return -1;
		}
		try {
			StringBuilder soapMessage = new StringBuilder();
			soapMessage.append(XML_HEADER);
			soapMessage.append(SOAP_EVELOPE_START);
			soapMessage.append(SOAP_BODY_START);
			soapMessage.append(SOAP_SENDKEY_START);
			soapMessage.append(KEY_CODE_START);
			soapMessage.append(code);
			soapMessage.append(KEY_CODE_END);
			soapMessage.append(SOAP_SENDKEY_END);
			soapMessage.append(SOAP_BODY_END);
			soapMessage.append(SOAP_EVELOPE_END);
			
			String xmlBody = soapMessage.toString();
			// Starts a new request before the action, URI, length and content are set on it.
			soapClient.createNewSoapRequest();
			soapClient
					.setSOAPAction("urn:panasonic-com:service:p00NetworkControl:1#X_SendKey");
			// Key codes go to the control URL from deviceInfo, while sendText always posts to
			// "/nrc/control_0".
			soapClient.setURI(deviceInfo.pnccontrolurl);
			soapClient.setContentLength(xmlBody.length());
			soapClient.setContent(xmlBody);

			String[] parts = null;
			String strIpAddress = null;
			String strPort = null;
			if ((parts = ipAddress.split(":")).length == 2) {
				strIpAddress = parts[0];
				strPort = parts[1];
			} else {
				strIpAddress = ipAddress;
				strPort = port;
			}
			// A non-numeric port throws here and is caught below as -1.
			int controlPort = Integer.parseInt(strPort);
			soapClient.postMessage(strIpAddress, controlPort);
			return soapClient.getStatusCode();
		}catch (Exception e) {
			if(logger != null){
				logger.error("", e);
			}
			return -1;
		}
	}

	private synchronized int sendText(String text) {
		if(soapClient == null){
			if(logger != null){
				logger.error("soap client is null");
			}
			return -1;
		}
		try {
			StringBuilder soapMessage = new StringBuilder();
			soapMessage.append(XML_HEADER);
			soapMessage.append(SOAP_EVELOPE_START);
			soapMessage.append(SOAP_BODY_START);
			soapMessage.append(SOAP_SENDTXT_START);
			soapMessage.append(TXT_START);
			// "&" must be escaped first, or the "&" in "&lt;" and "&gt;" would be escaped again.
			soapMessage.append(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
			soapMessage.append(TXTE_END);
			soapMessage.append(SOAP_SENDTXT_END);
			soapMessage.append(SOAP_BODY_END);
			soapMessage.append(SOAP_EVELOPE_END);
			
			String xmlBody = soapMessage.toString();
			soapClient.createNewSoapRequest();
			soapClient
					.setSOAPAction("urn:panasonic-com:service:p00NetworkControl:1#X_SendString");
			soapClient.setURI("/nrc/control_0");
			soapClient.setContentLength(xmlBody.length());
			soapClient.setContent(xmlBody);
			String[] parts = null;
			String strIpAddress = null;
			String strPort = null;
			if ((parts = ipAddress.split(":")).length == 2) {
				strIpAddress = parts[0];
				strPort = parts[1];
			} else {
				strIpAddress = ipAddress;
				// Without a port in the address, text always goes to 55000 instead of the port
				// field that sendCode uses.
				strPort = "55000";
			}

			int controlPort = Integer.parseInt(strPort);
			soapClient.postMessage(strIpAddress, controlPort);
			return soapClient.getStatusCode();
		}catch (Exception e) {
			if(logger != null){
				logger.error("", e);
			}
			return -1;
		}
	}
}
