/*
 * Talks to a scripting server through SOAP requests posted with a shared SoapClient: sendCommand
 * runs a script by ID, and getStates reads variable values by ID. Each call builds a SOAP envelope
 * by hand, prepares a fresh request on the client and posts it to ipAddress. The port is the
 * configured one, or 3773 when that is not a number. The parsed response body is then inspected.
 * Both methods are synchronized, so on one instance they never use the shared client at the same
 * time.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways;

import com.jalsavik.aiocore.Command;
import com.jalsavik.aiocore.ExecuteCommandResultEvent;
import com.jalsavik.aiocore.UpdateStatesResultEvent;
import com.jalsavik.aiocore.logger.LoggerFactory;
import com.jalsavik.aiocore.transmission.soap.SoapClient;
import com.jalsavik.aiocore.transmission.soap.SoapClientFactory;
import com.jalsavik.aiocore.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cybergarage.soap.SOAPResponse;
import org.cybergarage.upnp.UPnP;
import org.cybergarage.xml.Node;

public class IPSGateway extends Gateway implements StateDevice {
	private static final String SOAP_EVELOPE_START = "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">";
	private static final String SOAP_EVELOPE_END = "</SOAP-ENV:Envelope>";
	private static final String SOAP_BODY_START = "<SOAP-ENV:Body SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">";
	private static final String SOAP_BODY_END = "</SOAP-ENV:Body>";
	private static final String SOAP_EXECUTE_SCRIPT_START = "<ns0:ExecuteScript xmlns:ns0=\"urn:UIPSTypes-IIPSScriptEngine\">";
	private static final String SOAP_EXECUTE_SCRIPT_END = "</ns0:ExecuteScript>";
	private static final String SOAP_GET_VARIABLES_START = "<ns0:GetVariables xmlns:ns0=\"urn:UIPSTypes-IIPSVariableManager\">";
	private static final String SOAP_GET_VARIABLES_END = "</ns0:GetVariables>";
	private static final String SOAP_VARIABLE_IDs_START = "<VariableIDs SOAP-ENC:arrayType=\"xs:unsignedShort[]\" xsi:type=\"SOAP-ENC:Array\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\">";
	private static final String SOAP_VARIABLE_IDs_END = "</VariableIDs>";
	private static final String SOAP_VARIABLE_ID = "<item xsi:type=\"xs:unsignedShort\">%s</item>";
	private static final String SCRIPT_ID = "<ScriptID xsi:type=\"xs:unsignedShort\">%s</ScriptID>";
	private static final String DO_WAIT = "<DoWait xsi:type=\"xs:boolean\">%s</DoWait>";

	private static final String SOAP_EXECUTE_SCRIPT_URI = "/soap/IIPSScriptEngine";
	private static final String SOAP_EXECUTE_SCRIPT_ACTION = "\"urn:UIPSTypes-IIPSScriptEngine#ExecuteScript\"";
	private static final String EXECUTE_SCRIPT_RESPONSE = "ExecuteScriptResponse";

	private static final String SOAP_GET_VARIABLES_URI = "/soap/IIPSVariableManager";
	private static final String SOAP_GET_VARIABLES_ACTION = "\"urn:UIPSTypes-IIPSVariableManager#GetVariables\"";
	private static final String GET_VARIABLES_RESPONSE = "GetVariablesResponse";

	/**
	 * Obtained once in the constructor and reused for every request. Each call resets it with
	 * createNewSoapRequest before setting action, URI and content.
	 */
	protected SoapClient soapClient;

	public IPSGateway(SoapClientFactory factory, LoggerFactory loggerFactory) {
		if (factory != null) {
			this.soapClient = factory.getSoapClient(SoapClientFactory.SoapClientType.DEFAULT);
		}

		if (loggerFactory != null) {
			this.logger = loggerFactory.getLogger(LoggerFactory.LoggerType.DEFAULT,
					AIOGateway.class);
		}

		UPnP.getXMLParser();
	}

	@Override
	public synchronized ExecuteCommandResultEvent sendCommand(Command command) {
		// The first character of the function is a wait flag and is always stripped: 'N' sends
		// DoWait false, and any other character sends true. So "N17" runs script 17 without
		// waiting, and "W17" runs it with waiting.
		String cmd = command.getFunction();
		boolean wait = true;

		if (cmd.charAt(0) == 'N') {
			wait = false;
		}

		cmd = cmd.substring(1);

		StringBuilder soapMessage = new StringBuilder();
		soapMessage.append("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
		soapMessage
				.append("<SOAP-ENV:Body SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">");
		soapMessage
				.append("<ns0:ExecuteScript xmlns:ns0=\"urn:UIPSTypes-IIPSScriptEngine\">");

		soapMessage.append(String.format(
				"<ScriptID xsi:type=\"xs:unsignedShort\">%s</ScriptID>",
				new Object[] { cmd }));
		soapMessage
				.append(String
						.format("<DoWait xsi:type=\"xs:boolean\">%s</DoWait>",
								new Object[] { Boolean.valueOf(wait) }));
		soapMessage.append("</ns0:ExecuteScript>");

		soapMessage.append("</SOAP-ENV:Body>");
		soapMessage.append("</SOAP-ENV:Envelope>");

		String xmlBody = soapMessage.toString();
		// The reset comes first so that the action, URI, length and content set next all belong to
		// this request.
		this.soapClient.createNewSoapRequest();
		this.soapClient
				.setSOAPAction("\"urn:UIPSTypes-IIPSScriptEngine#ExecuteScript\"");
		this.soapClient.setURI("/soap/IIPSScriptEngine");
		this.soapClient.setContentLength(xmlBody.length());
		this.soapClient.setContent(xmlBody);

		// Falls back to 3773 when port is null or not a number, since Integer.parseInt throws
		// NumberFormatException for both.
		int controlPort = 3773;
		try {
			controlPort = Integer.parseInt(port);
		} catch (NumberFormatException e) {
		}

		this.soapClient.postMessage(this.ipAddress, controlPort);

		SOAPResponse resp = this.soapClient.getResponse();

		// Success depends only on the body containing an ExecuteScriptResponse element. A missing
		// or non-matching response yields a failed event with a fixed message.
		if (handleExecuteScriptResponse(resp)) {
			ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(
					this, true, command, null);
			return event;
		}
		if (this.logger != null) {
			this.logger.debug("send ips command response incorrect.");
		}
		ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this,
				false, command, "send ips command response incorrect.");

		return event;
	}

	public synchronized UpdateStatesResultEvent getStates(List<Map<String, String>> states) {
		// Returns null rather than an event when there is nothing to query.
		if ((states == null) || (states.isEmpty())) {
			return null;
		}

		StringBuilder soapMessage = new StringBuilder();
		soapMessage.append("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
		soapMessage
				.append("<SOAP-ENV:Body SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">");
		soapMessage
				.append("<ns0:GetVariables xmlns:ns0=\"urn:UIPSTypes-IIPSVariableManager\">");
		soapMessage
				.append("<VariableIDs SOAP-ENC:arrayType=\"xs:unsignedShort[]\" xsi:type=\"SOAP-ENC:Array\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\">");

		// Maps each variable ID to the stateDevice string it came from, so the response can be
		// translated back to the caller's keys.
		Map<String, String> result = new HashMap<String, String>();
		String[] parts = null;
		for (Map<String, String> state : states) {
			String stateDevice = state.get("stateDevice");
			// A stateDevice is either plain "prefix:ID" text or Base64 text that decodes to it.
			// For example, "dev:123" queries variable 123 and records 123 -> "dev:123". Values
			// that do not split into exactly two parts are left out of the query.
			if (stateDevice.contains(":")) {
				parts = stateDevice.split(":");
			} else {
				byte[] name = Utils.Base64.decode(stateDevice);
				try {
					parts = new String(name, "UTF-8").split(":");
				} catch (UnsupportedEncodingException e) {
					parts = new String(name).split(":");
				}
			}

			if (parts.length == 2) {
				// The trimmed ID serves as both the map key and the item text. A repeated ID is
				// queried twice and maps to the later stateDevice.
				result.put(parts[1].trim(), stateDevice);
				soapMessage
						.append(String
								.format("<item xsi:type=\"xs:unsignedShort\">%s</item>",
										new Object[] { parts[1].trim() }));
			}
		}

		soapMessage.append("</VariableIDs>");
		soapMessage.append("</ns0:GetVariables>");
		soapMessage.append("</SOAP-ENV:Body>");
		soapMessage.append("</SOAP-ENV:Envelope>");

		String xmlBody = soapMessage.toString();
		this.soapClient.createNewSoapRequest();
		this.soapClient
				.setSOAPAction("\"urn:UIPSTypes-IIPSVariableManager#GetVariables\"");
		this.soapClient.setURI("/soap/IIPSVariableManager");
		this.soapClient.setContentLength(xmlBody.length());
		this.soapClient.setContent(xmlBody);

		int controlPort = 3773;
		try {
			controlPort = Integer.parseInt(port);
		} catch (NumberFormatException e) {
		}

		this.soapClient.postMessage(this.ipAddress, controlPort);

		SOAPResponse resp = this.soapClient.getResponse();

		// A null map (no response, or no GetVariablesResponse element) gives a failed event. Any
		// map, even an empty one, gives a successful event holding only the variables that were
		// found.
		result = handleGetVariablesResposne(resp, result);
		if (result == null) {
			if (this.logger != null) {
				this.logger.debug("get ips states response incorrect.");
			}
			UpdateStatesResultEvent event = new UpdateStatesResultEvent(this,
					false, "result is null", result);

			return event;
		}
		UpdateStatesResultEvent event = new UpdateStatesResultEvent(this, true,
				null, result);

		return event;
	}

	/**
	 * Walks the direct children of the SOAP body in one pass. TIPSVariable elements link a
	 * VariableID to a VariableValue through an href, and VariableValue elements carry the typed
	 * value under an id. Links are recorded in tmp during the same pass, so a VariableValue
	 * resolves only if its TIPSVariable link came earlier in the body.
	 */
	private Map<String, String> handleGetVariablesResposne(SOAPResponse resp,
			Map<String, String> stateDevices) {
		if (resp == null) {
			return null;
		}
		Node bodyNode = resp.getBodyNode();
		// The response element is only checked for presence. The variable entries themselves are
		// read from the body's children.
		Node resposneNode = bodyNode.getNode("NS1:GetVariablesResponse");
		if (resposneNode == null) {
			return null;
		}

		int n = bodyNode.getNNodes();
		Map<String, String> result = new HashMap<String, String>();
		Map<String, String> tmp = new HashMap<String, String>();

		for (int i = 0; i < n; i++) {
			Node node = bodyNode.getNode(i);
			if (node.getName().contains("TIPSVariable")) {
				Node variableID = node.getNode("VariableID");
				if (variableID == null) {
					continue;
				}
				String id = variableID.getValue();
				if ((id == null) || (id.length() <= 0)) {
					continue;
				}
				Node variableValue = node.getNode("VariableValue");
				if (variableValue == null) {
					continue;
				}
				String href = variableValue.getAttributeValue("href");
				if ((href == null) || (href.length() <= 0)) {
					continue;
				}
				// Strips '#' so the href matches the id attribute of the referenced VariableValue,
				// e.g. href "#v1" pairs with id "v1".
				href = href.replaceAll("#", "");

				tmp.put(href, id);
				continue;
			}

			if (!node.getName().contains("VariableValue")) {
				continue;
			}
			String id = node.getAttributeValue("id");
			if ((id == null) || (id.length() <= 0)) {
				continue;
			}
			Node valueType = node.getNode("ValueType");
			if (valueType == null) {
				continue;
			}
			String type = valueType.getValue();
			if ((type == null) || (type.length() <= 0)) {
				continue;
			}
			// ValueType picks the child that holds the value: vtBoolean, vtString, vtInteger or
			// vtFloat, compared ignoring case. Any other type is skipped.
			Node valueNode = null;
			if (type.equalsIgnoreCase("vtBoolean"))
				valueNode = node.getNode("ValueBoolean");
			else if (type.equalsIgnoreCase("vtString"))
				valueNode = node.getNode("ValueString");
			else if (type.equalsIgnoreCase("vtInteger"))
				valueNode = node.getNode("ValueInteger");
			else if (type.equalsIgnoreCase("vtFloat")) {
				valueNode = node.getNode("ValueFloat");
			}
			if (valueNode == null) {
				continue;
			}
			String value = valueNode.getValue();
			// Resolution runs value id -> variable ID via tmp -> stateDevice via stateDevices. For
			// example, tmp {v1=123}, stateDevices {123="dev:123"} and ValueInteger 42 give
			// {"dev:123"="42"}. Values whose variable was not requested are dropped.
			if (tmp.containsKey(id)) {
				String channel = tmp.get(id);
				if (stateDevices.containsKey(channel)) {
					String stateDevice = stateDevices.get(channel);
					result.put(stateDevice, value);
				}
			}
		}

		return result;
	}

	/**
	 * Reports success when any direct child of the body has a name containing
	 * ExecuteScriptResponse. The child's content is not inspected.
	 */
	private boolean handleExecuteScriptResponse(SOAPResponse resp) {
		if (resp == null) {
			return false;
		}

		Node bodyNode = resp.getBodyNode();
		int n = bodyNode.getNNodes();

		for (int i = 0; i < n; i++) {
			Node node = bodyNode.getNode(i);
			String nodeName = node.getName();

			if ((nodeName != null) && (nodeName.contains("ExecuteScriptResponse"))) {
				return true;
			}
		}

		return false;
	}
}
