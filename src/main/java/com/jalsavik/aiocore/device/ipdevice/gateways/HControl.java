/*
 * Drives a gateway that takes XML request messages over TCP. A command or a state query is first
 * turned into a parameter map, then wrapped by formatMCXMLRequest in a text header plus an
 * mctrlmessage document. sendTcpSynRequest sends it over one short-lived connection, and the inner
 * SAX handler parses the decoded reply. sendCommand reports only success or failure, while
 * getStates maps each requested state device to a reported value or to "?". Both public entry
 * points are synchronized, so on one instance they never run at once on the shared tcpClient,
 * which is reconfigured and reconnected for every call.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways;

import com.jalsavik.aiocore.Command;
import com.jalsavik.aiocore.ExecuteCommandResultEvent;
import com.jalsavik.aiocore.UpdateStatesResultEvent;
import com.jalsavik.aiocore.device.Device;
import com.jalsavik.aiocore.logger.LoggerFactory;
import com.jalsavik.aiocore.transmission.tcp.TcpClientFactory;
import com.jalsavik.aiocore.transmission.tcp.TcpClientParameter;
import com.jalsavik.aiocore.utils.StringCodec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class HControl extends Gateway implements StateDevice {

	/**
	 * Either factory may be null, and then tcpClient or logger is not assigned here. Without a
	 * tcpClient every request gets no data back, so commands report failure and state queries
	 * report "?" for each device.
	 */
	public HControl(TcpClientFactory tcpFactory,
			LoggerFactory loggerFactory) {
		if (tcpFactory != null) {
			this.tcpClient = tcpFactory
					.getTcpClient(TcpClientFactory.TcpClientType.DEFAULT);
		}
		if (loggerFactory != null) {
			this.logger = loggerFactory.getLogger(LoggerFactory.LoggerType.DEFAULT,
					HControl.class);
		}
	}

	@Override
	public synchronized ExecuteCommandResultEvent sendCommand(Command command) {
		// The "device" parameter must hold a Device. Its data field and the function name form the
		// command string, e.g. data "lamp1" and function "on" give "lamp1.on".
		Device device = (Device) command.getParameter("device");
		boolean success = executeCommand(String.format("%s.%s",
				device.data, command.getFunction()), command);
		// The event carries no message, so callers learn only success or failure.
		ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this,
				success, command, null);

		return event;
	}

	/**
	 * Sends a single "command" parameter to module "hcontrol", function "ExecuteCommand". A null
	 * or empty reply means nothing was read and counts as failure.
	 */
	private boolean executeCommand(String command, Command cmd) {
		String mod = "hcontrol";
		String func = "ExecuteCommand";
		HashMap<String, String> params = new HashMap<String, String>(1);
		params.put("command", command);

		String rsp = sendData(params, mod, func, cmd, null);

		if ((rsp != null) && (!rsp.equals(""))) {
			return processCommandResponse(rsp);
		}

		return false;
	}

	public synchronized UpdateStatesResultEvent getStates(
			List<Map<String, String>> states) {
		String mod = "hcontrol";
		String func = "GetStates";

		HashMap<String, String> params = new HashMap<String, String>(1);

		// Each entry becomes one request parameter, named by its stateDevice and valued by its
		// data. Two entries with the same stateDevice keep only the later data value.
		for (Map<String, String> deviceData : states) {
			String strKey = deviceData.get("stateDevice");
			String strValue = deviceData.get("data");

			params.put(strKey, strValue);
		}

		String rsp = sendData(params, mod, func, null, states);

		if ((rsp != null) && (!rsp.equals(""))) {
			if (logger != null)
				logger.debug("mcontrol response " + rsp);
			// processResponse starts from "?" for every requested device, so the map is non-empty
			// whenever parsing succeeds and at least one entry had a stateDevice.
			Map<String, String> result = processResponse(rsp, states);

			if ((result != null) && (!result.isEmpty())) {
				UpdateStatesResultEvent event = new UpdateStatesResultEvent(
						this, true, null, result);
				return event;
			}
		}

		// This fallback covers no reply, a NOK reply and a parse error: every requested device is
		// reported as "?" and the event is marked unsuccessful.
		Map<String, String> device = new HashMap<String, String>();

		for (Map<String, String> deviceData : states) {
			device.put(deviceData.get("stateDevice"), "?");
		}

		UpdateStatesResultEvent event = new UpdateStatesResultEvent(this, false,
				null, device);

		return event;
	}

	/**
	 * Builds the framed request, sends it synchronously and decodes the reply bytes as UTF-8.
	 * Returns null when nothing came back.
	 */
	private String sendData(Map<String, String> data, String module,
			String func, Command command, List<Map<String, String>> states) {
		String req = formatMCXMLRequest(data, module, func);

		byte[] rsp = sendTcpSynRequest(req.getBytes());

		if (rsp != null) {
			return StringCodec.decodeToUTF8(rsp);
		}

		return null;
	}

	/**
	 * Each call opens a fresh connection, and once inside the try the finally block disconnects on
	 * every path. A read timeout returns the bytes gathered so far, possibly an empty array. Other
	 * socket or I/O errors return null.
	 */
	protected byte[] sendTcpSynRequest(byte[] body) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		if (tcpClient == null)
			return null;

		try {
			tcpClient.setRemoteHost(this.ipAddress);
			tcpClient.setRemotePort(Integer.parseInt(this.port));
			tcpClient.setTcpReadTimeout(TcpClientParameter.TCP_READ_TIMEOUT);
			tcpClient.connect();
			tcpClient.sendRequset(body);

			InputStream in = tcpClient.getResponseInputStream();
			byte[] data = new byte[256];

			int v = 0;
			while ((v = in.read(data)) != -1) {
				buffer.write(data, 0, v);
				// The whole buffer is rechecked after every 256-byte chunk because the closing tag
				// can straddle two reads. Reading stops at that tag or at end of stream.
				String currentPacket = new String(buffer.toByteArray());
				if ((currentPacket != null) && (currentPacket.contains("</mctrlmessage>")))
					break;
			}

			return buffer.toByteArray();
		}catch (SocketTimeoutException e) {
			if (this.logger != null)
				this.logger.debug("mcontrol read response timeout", e);
			// Returning partial data lets a reply that arrived without its closing tag still reach
			// the parser.
			return buffer.toByteArray();
		} catch (SocketException e) {
			if (this.logger != null)
				this.logger.debug("mcontrol send packet error", e);
		} catch (IOException e) {
			if (this.logger != null)
				this.logger.debug("mcontrol send packet error", e);
		} finally {
			if (buffer != null) {
				try {
					buffer.close();
				} catch (IOException e) {
				}
			}
			tcpClient.disconnect();
		}

		return null;
	}

	/**
	 * Replies shorter than 14 characters, and any reply starting with "NOK", count as failure.
	 * Otherwise the first 12 characters are skipped as header and the rest is parsed as XML. The
	 * result is true only if some return element had name="status".
	 */
	private boolean processCommandResponse(String strResponse) {
		if ((strResponse != null) && (strResponse.length() >= 14)) {
			String strResult = strResponse.substring(0, 3);
			if ("NOK".equals(strResult)) {
				return false;
			}

			String response = strResponse.substring(12).trim();
			SAXParserFactory saf = SAXParserFactory.newInstance();
			try {
				SAXParser parser = saf.newSAXParser();
				XMLReader reader = parser.getXMLReader();
				// Namespace processing is on so that startElement receives a filled localName,
				// which the handler matches against "return".
				reader.setFeature(
						"http://xml.org/sax/features/namespaces", true);

				ContentHandler handler = new ContentHandler();

				reader.setContentHandler(handler);
				reader.setEntityResolver(handler);
				ByteArrayInputStream bais = new ByteArrayInputStream(
						response.getBytes("UTF-8"));

				reader.parse(new InputSource(bais));

				return handler.getCommandResult();
			} catch (ParserConfigurationException e) {
				if (this.logger != null)
					this.logger.debug("ParserConfigurationException. Cannot parser the response of HControl.", e);
			} catch (SAXException e) {
				if (this.logger != null)
					this.logger.debug("SAXException. Cannot parser the response of HControl.", e);
			} catch (IOException e) {
				if (this.logger != null)
					this.logger.debug("IOException. Cannot parser the response of HControl.", e);
			}
		}

		return false;
	}

	/**
	 * Uses the same framing checks and XML parsing as processCommandResponse, but builds the
	 * handler from the requested states and returns its map. Null means a NOK reply, a too-short
	 * reply or a parse error.
	 */
	private Map<String, String> processResponse(String strResponse,
			List<Map<String, String>> states) {
		if ((strResponse != null) && (strResponse.length() >= 14)) {
			String strResult = strResponse.substring(0, 3);
			if ("NOK".equals(strResult)) {
				return null;
			}

			String response = strResponse.substring(12).trim();
			SAXParserFactory saf = SAXParserFactory.newInstance();
			try {
				SAXParser parser = saf.newSAXParser();
				XMLReader reader = parser.getXMLReader();
				reader.setFeature(
						"http://xml.org/sax/features/namespaces", true);

				ContentHandler handler = new ContentHandler(states);
				reader.setContentHandler(handler);
				reader.setEntityResolver(handler);
				ByteArrayInputStream bais = new ByteArrayInputStream(
						response.getBytes("UTF-8"));

				reader.parse(new InputSource(bais));

				return handler.getStatesResponse();
			} catch (ParserConfigurationException e) {
				if (this.logger != null)
					this.logger.debug(
							"ParserConfigurationException. Cannot parser the response of HControl.",
							e);
			} catch (SAXException e) {
				if (this.logger != null)
					this.logger.debug(
							"SAXException. Cannot parser the response of HControl.",
							e);
			} catch (IOException e) {
				if (this.logger != null)
					this.logger.debug(
							"IOException. Cannot parser the response of HControl.",
							e);
			}
		}

		return null;
	}

	/**
	 * Writes one param element per map entry in HashMap iteration order, so parameter order is not
	 * fixed. The request element always names func and adds module only when module is non-null.
	 * The same null check picks PLUGIN or SYSTEM for the header. The length field counts
	 * characters of the body, e.g. a 150-character body gives 00000150.
	 */
	private String formatMCXMLRequest(Map<String, String> params, String module,
			String func) {
		String request = "";
		StringBuilder sbReq = new StringBuilder();
		sbReq.append("<?xml version=\"1.0\"?>\n");
		sbReq.append("<mctrlmessage>\n");

		String part = null;
		if (module != null) {
			part = String.format("<request name=\"%s\" module=\"%s\">\n", new Object[] { func,
					module });
		} else {
			part = String.format("<request name=\"%s\">\n", new Object[] { func });
		}

		sbReq.append(part);
		Set<Map.Entry<String, String>> entrys = params.entrySet();
		for (Map.Entry<String, String> entry : entrys) {
			part = String.format("\t<param name=\"%s\" value=\"%s\" />\n",
					new Object[] { entry.getKey(), entry.getValue() });
			sbReq.append(part);
		}
		sbReq.append("</request>\n").append("</mctrlmessage>\n");
		// header: message type, format and zero-padded body length, then the body
		if (module != null) {
			request = String.format("MCM:PLUGIN\nXML\n%08d\n%s",
					new Object[] { Integer.valueOf(sbReq.toString().length()), sbReq.toString() });
		}
		else {
			request = String.format("MCM:SYSTEM\nXML\n%08d\n%s",
					new Object[] { Integer.valueOf(sbReq.toString().length()), sbReq.toString() });
		}

		return request;
	}

	/**
	 * A SAX handler whose mode is chosen by the constructor: the no-argument form collects a
	 * command status, the list form fills a map of requested state devices. Each parse above
	 * creates a new instance.
	 */
	private class ContentHandler extends DefaultHandler {
		private boolean commandResult = false;
		private String stateValue;
		private String stateKey;
		private boolean isCmd = false;
		private Map<String, String> statesRequired;

		public ContentHandler() {
			this.isCmd = true;
		}

		/**
		 * Seeds every requested state device with "?", so devices absent from the reply stay "?".
		 * Entries without a stateDevice are skipped.
		 */
		public ContentHandler(List<Map<String, String>> states) {
			this.isCmd = false;
			this.statesRequired = new HashMap<String, String>();
			for (Map<String, String> state : states) {
				String device = state
						.get("stateDevice");
				if (device == null)
					continue;
				this.statesRequired.put(device, "?");
			}
		}

		public boolean getCommandResult() {
			return this.commandResult;
		}

		public Map<String, String> getStatesResponse() {
			return this.statesRequired;
		}

		// external entities in a response are never loaded
		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
			return new InputSource(new StringReader(""));
		}

		/**
		 * Only return elements are examined, in any letter case. In command mode an attribute
		 * name="status" marks success. Any other name attribute becomes the pending state key, and
		 * a value attribute becomes the pending value. Both keep their last values until a later
		 * return element overwrites them.
		 */
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			if ("return".equalsIgnoreCase(localName)) {
				for (int i = 0; i < attributes.getLength(); i++) {
					String strQName = attributes.getLocalName(i);
					String strValue = attributes.getValue(i);

					// The status marker is matched on the name attribute alone, and no value is
					// checked for success.
					if ("name".equals(strQName) && "status".equals(strValue)) {
						if (this.isCmd)
							this.commandResult = true;
					} else if ("name".equals(strQName)) {
						this.stateKey = strValue;
					} else if ("value".equals(strQName))
						this.stateValue = strValue;
				}
			}
		}

		/**
		 * When a return element closes in state mode, the pending value is stored only under a
		 * requested key. For example, <return name="a" value="1"/> turns {a=?} into {a=1}. Names
		 * that were not requested are ignored.
		 */
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			if ("return".equalsIgnoreCase(localName)) {
				if ((!this.isCmd) && (this.statesRequired != null)
						&& (this.stateKey != null)
						&& (this.statesRequired.containsKey(this.stateKey))
						&& (this.stateValue != null))
					this.statesRequired.put(this.stateKey, this.stateValue);
			}
		}
	}
}
