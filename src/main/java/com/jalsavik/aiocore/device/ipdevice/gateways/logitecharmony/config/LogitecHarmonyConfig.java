package com.jalsavik.aiocore.device.ipdevice.gateways.logitecharmony.config;

import com.jalsavik.aiocore.transmission.tcp.TcpClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The Class LogitecHarmonyConfig.
 */
public class LogitecHarmonyConfig {

	/** The Constant SERVER_TEMPLATE_URL. */
	private static final String SERVER_TEMPLATE_URL = "http://templates.vendor.example/api.php?id=apiharmonytpl";
	
	/** The Constant TEMPLATE_LIST_FILE. */
	public static final String TEMPLATE_LIST_FILE = "tpls.d";
	
	/** The Constant GET_CONFIG_MIME. */
	private static final String GET_CONFIG_MIME = "config";

	/**
	 * Gets the config.
	 *
	 * @param tcpClient the tcp client
	 * @param localTemplateFile the local template file
	 * @param identity the identity
	 * @return the config
	 * @throws HarmonyConfigException the harmony config exception
	 */
	public HarmonyConfig getConfig(TcpClient tcpClient, File localTemplateFile,
			String identity) throws HarmonyConfigException {
		// Order matters: the hub config is fetched first, so a TCP or XML failure aborts before
		// any HTTP request or file write happens.
		try {
			String cdata;
			cdata = getHarmonyConfiguration(tcpClient, identity);
			Properties tpls = getTemplatesList(localTemplateFile);
			Properties cmdMap = getHarmonyCodeMap();
			return resolveConfiguration(cdata, tpls, cmdMap);
		} catch (ParserConfigurationException e) {
			throw new HarmonyConfigException(e);
		} catch (SAXException e) {
			throw new HarmonyConfigException(e);
		} catch (IOException e) {
			throw new HarmonyConfigException(e);
		} catch (JSONException e) {
			throw new HarmonyConfigException(e);
		}
	}

	/**
	 * Gets the templates list.
	 *
	 * @param localTemplateFile the local template file
	 * @return the templates list
	 * @throws HarmonyConfigException the harmony config exception
	 */
	private Properties getTemplatesList(File localTemplateFile)
			throws HarmonyConfigException {
		// Three sources tried in turn: server, then the local cache file, then the bundled
		// resource; only the last one's failure is thrown.
		Properties prop = null;
		try {
			prop = getTemplatesListFromServer();
			// A successful server fetch overwrites the local cache, so later offline runs use the
			// newest list.
			writeTemplatesListToLocalFile(prop, localTemplateFile);
			return prop;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			// fall back to the local file
		}
		try {
			prop = getTemplatesListFromLocalFile(localTemplateFile);
			return prop;
		} catch (IOException e) {
			// fall back to the bundled file
		} catch (JSONException e) {
			// fall back to the bundled file
		}
		try {
			prop = getTemplatesListFromInternalFile();
			return prop;
		} catch (IOException e) {
			throw new HarmonyConfigException(e);
		} catch (JSONException e) {
			throw new HarmonyConfigException(e);
		}
	}

	/**
	 * Gets the templates list from server.
	 *
	 * @return the templates list from server
	 * @throws IOException Signals that an I/O exception has occurred.
	 * @throws JSONException the JSON exception
	 */
	private Properties getTemplatesListFromServer() throws IOException,
			JSONException {
		HttpURLConnection conn = null;
		InputStream in = null;
		try {
			URL url = new URL(SERVER_TEMPLATE_URL);
			conn = (HttpURLConnection) url.openConnection();
			// Short timeouts keep the server attempt from stalling configuration when the network
			// is down; failure falls through to the cached file.
			conn.setConnectTimeout(2000);
			conn.setReadTimeout(5000);

			int responseCode = conn.getResponseCode();
			switch (responseCode) {
			case HttpURLConnection.HTTP_OK:
				in = conn.getInputStream();
				InputStreamReader ir = new InputStreamReader(in, "UTF-8");
				StringBuilder sb = new StringBuilder();
				// Reads exactly the first 8 characters, which must be the success marker
				// "{XC_SUC}", looping because read may return fewer than asked.
				char[] buf = new char[8];
				int i = 0;
				for (int n = 0; n < 8 && (i = ir.read(buf, 0, 8 - n)) != -1; n += i) {
					sb.append(buf, 0, i);
				}
				String header = sb.toString();
				// Any other prefix means the server sent an error text; the rest of the body
				// becomes the IOException message.
				if (!header.equalsIgnoreCase("{XC_SUC}")) {
					sb.delete(0, sb.length());
					while ((i = ir.read(buf, 0, 8)) != -1) {
						sb.append(buf, 0, i);
					}
					throw new IOException(sb.toString());
				}
				// The reader now sits just past the marker, so the remainder is parsed as a JSON
				// array.
				return resolveTemplates(ir);
			default:
				throw new IOException(
						"get templates from server error with code: "
								+ responseCode);
			}
		} finally {
			if (in != null) {
				in.close();
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Write templates list to local file.
	 *
	 * @param templatesList the templates list
	 * @param localTemplateFile the local template file
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private void writeTemplatesListToLocalFile(Properties templatesList,
			File localTemplateFile) throws IOException {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(localTemplateFile);
			// Stored in Properties format, matching what getTemplatesListFromLocalFile reads back.
			templatesList.store(out, null);
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * Gets the templates list from local file.
	 *
	 * @param localTemplateFile the local template file
	 * @return the templates list from local file
	 * @throws IOException Signals that an I/O exception has occurred.
	 * @throws JSONException the JSON exception
	 */
	private Properties getTemplatesListFromLocalFile(File localTemplateFile)
			throws IOException, JSONException {
		FileInputStream in = null;
		try {
			in = new FileInputStream(localTemplateFile);
			Properties prop = new Properties();
			prop.load(in);
			return prop;
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}

	/**
	 * Gets the templates list from internal file.
	 *
	 * @return the templates list from internal file
	 * @throws IOException Signals that an I/O exception has occurred.
	 * @throws JSONException the JSON exception
	 */
	private Properties getTemplatesListFromInternalFile() throws IOException,
			JSONException {
		InputStream in = null;
		try {
			in = ClassLoader
					.getSystemResourceAsStream("com/jalsavik/aiocore/device/ipdevice/gateways/logitecharmony/config/"
							+ TEMPLATE_LIST_FILE);
			// If the resource is not found the stream is null and load throws, which surfaces as
			// HarmonyConfigException.
			Properties prop = new Properties();
			prop.load(in);
			return prop;
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}

	/**
	 * Resolve templates.
	 *
	 * @param in the Reader
	 * @return the properties
	 * @throws JSONException the JSON exception
	 */
	private Properties resolveTemplates(Reader in) throws JSONException {
		if (in == null) {
			throw new IllegalArgumentException("in is null");
		}
		JSONTokener tokener = new JSONTokener(in);
		JSONArray array = new JSONArray(tokener);
		Properties properties = new Properties();
		for (int i = 0; i < array.length(); i++) {
			try {
				JSONObject data = array.getJSONObject(i);
				String id = data.getString("id");
				// Entries with an empty id or empty tpls are dropped; a malformed entry is skipped
				// without failing the whole list.
				if (id.length() > 0) {
					String tpls = data.getString("tpls");
					if (tpls.length() > 0) {
						properties.put(id, tpls);
					}
				}
			} catch (JSONException e) {
				// skip malformed entry
			}
		}
		return properties;
	}

	/**
	 * Gets the harmony configuration.
	 *
	 * @param tcpClient the tcp client
	 * @param identity the identity
	 * @return the harmony configuration
	 * @throws ParserConfigurationException the parser configuration
	 *             exception
	 * @throws SAXException the SAX exception
	 * @throws IOException Signals that an I/O exception has occurred.
	 * @throws HarmonyConfigException the harmony config exception
	 */
	private String getHarmonyConfiguration(TcpClient tcpClient, String identity)
			throws ParserConfigurationException, SAXException, IOException,
			HarmonyConfigException {
		SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
		XMLReader reader = parser.getXMLReader();
		// Namespace support is needed so localName in XMLHandler is filled as "oa" rather than
		// empty.
		reader.setFeature("http://xml.org/sax/features/namespaces", true); // Turn
																			// on
																			// the
																			// namespace
																			// support
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		XMLHandler handler = new XMLHandler();
		reader.setContentHandler(handler);
		reader.parse(new InputSource(new StringReader(getConfiguration(
				tcpClient, identity))));
		// The handler starts in the error state, so a reply without an oa element is also treated
		// as an error.
		if (!handler.hasError()) {
			return handler.getCDATA();
		} else {
			throw new HarmonyConfigException(handler.getErrorString());
		}
	}

	/**
	 * Resolve configuration.
	 *
	 * @param cdataInJson the cdata in json
	 * @param tplMap the tpl map
	 * @param cmdMap the command map
	 * @return the harmony config
	 * @throws JSONException the JSON exception
	 */
	private HarmonyConfig resolveConfiguration(String cdataInJson,
			Properties tplMap, Properties cmdMap) throws JSONException {
		// The length check can never be true; only null is rejected here.
		if (cdataInJson == null || cdataInJson.length() < 0) {
			throw new IllegalArgumentException("cdataInJson is null or empty");
		}
		JSONTokener tokener = new JSONTokener(cdataInJson);
		JSONObject obj = new JSONObject(tokener);
		JSONArray devices = obj.getJSONArray("device");
		List<HarmonyDevice> harmonyDevices = new ArrayList<HarmonyDevice>();
		for (int i = 0; i < devices.length(); i++) {
			JSONObject device = devices.getJSONObject(i);
			try {
				String type = device.getString("type");
				String name = device.getString("label");
				String id = device.getString("id");
				// Template keys are looked up by lower-cased device type; an unknown type gets an
				// empty string.
				String tpls = tplMap.getProperty(type.toLowerCase(), "");
				JSONArray controlGroups = device.getJSONArray("controlGroup");
				HarmonyDevice harmonyDevice = new HarmonyDevice();
				harmonyDevice.setId(id);
				harmonyDevice.setName(name);
				harmonyDevice.setType(type);
				harmonyDevice.setTpls(tpls);
				for (int j = 0; j < controlGroups.length(); j++) {
					try {
						JSONObject controlGroup = controlGroups.getJSONObject(j);
						JSONArray functions = controlGroup
								.getJSONArray("function");
						for (int k = 0; k < functions.length(); k++) {
							try {
								JSONObject function = functions.getJSONObject(k);
								String cmdName = function.getString("name");
								String cmdAction = function.getString("action");
								// Every colon is doubled, for example "a:b" becomes "a::b".
								cmdAction = cmdAction.replaceAll(":", "::");
								// Maps the hub's command name to a local name; unmapped names keep
								// their own name.
								String aioName = cmdMap.getProperty(cmdName,
										cmdName);
								if (aioName != null && aioName.length() > 0) {
									cmdName = aioName;
								}
								harmonyDevice.addCommand(cmdName, cmdAction);
							} catch (JSONException e) {
								// skip malformed function
							}
						}
					} catch (JSONException e) {
						// skip malformed control group
					}
				}
				harmonyDevices.add(harmonyDevice);
			} catch (JSONException e) {
				// skip malformed device
			}

		}

		// The devices variable is reused for the activity array; a missing "activity" key fails
		// the whole config, unlike per-item errors.
		devices = obj.getJSONArray("activity");
		List<HarmonyActivity> harmonyActivities = new ArrayList<HarmonyActivity>();
		for (int i = 0; i < devices.length(); i++) {
			try {
				JSONObject activity = devices.getJSONObject(i);
				String name = activity.getString("label");
				String id = activity.getString("id");
				HarmonyActivity harmonyActivity = new HarmonyActivity(name, id);
				harmonyActivities.add(harmonyActivity);
			} catch (JSONException e) {
				// skip malformed activity
			}
		}
		HarmonyConfig config = new HarmonyConfig();
		config.setDevices(harmonyDevices);
		config.setActivities(harmonyActivities);
		return config;
	}

	/**
	 * Gets the harmony code map.
	 *
	 * @return the harmony code map
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private Properties getHarmonyCodeMap() throws IOException {
		InputStream in = null;
		try {
			in = ClassLoader.getSystemResourceAsStream("com/jalsavik/aiocore/device/ipdevice/gateways/logitecharmony/config/code_name.map");
			Properties property = new Properties();
			property.load(in);
			return property;
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}

	/**
	 * Generate request id.
	 *
	 * @return the string
	 */
	private String generateRequestID() {
		Random random = new Random();
		long randomNumber = random.nextLong();
		// Negated to get a non-negative value; Long.MIN_VALUE stays negative and would yield a
		// leading '-'.
		if (randomNumber < 0) {
			randomNumber = 0 - randomNumber;
		}
		String tmp = Long.toString(randomNumber);
		// Pads short numbers with trailing zeros and cuts to exactly 10 characters, for example
		// 12345 becomes "1234500000".
		while (tmp.length() < 10) {
			tmp += "0";
		}
		return tmp.substring(0, 10);
	}

	/**
	 * Gets the configuration.
	 *
	 * @param tcpClient the tcp client
	 * @param identity the identity
	 * @return the configuration
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private String getConfiguration(TcpClient tcpClient, String identity)
			throws IOException {
		StringBuilder sb = null;
		String req = String
				.format("<iq type=\"%s\" id=\"%s\" from=\"%s\"><oa xmlns=\"connect.logitech.com\"\tmime=\"vnd.logitech.harmony/vnd.logitech.harmony.engine?%s\">%s</oa></iq>\r\n",
						"get", generateRequestID(), identity, GET_CONFIG_MIME,
						"");
		tcpClient.sendRequset(req.getBytes("UTF-8"));
		InputStream in = tcpClient.getResponseInputStream();
		// Skips the first 5 bytes of the reply before decoding; the result of read is not checked,
		// so fewer bytes may be consumed.
		byte[] fistIq = new byte[5];
		in.read(fistIq, 0, 5);
		sb = new StringBuilder();
		char[] tmp = new char[4096];
		InputStreamReader reader = new InputStreamReader(in, "UTF-8");
		int cnt;
		// Reads until the accumulated text ends with "</iq>" or the stream ends, so the stream may
		// remain open for later replies.
		while ((cnt = reader.read(tmp)) > 0) {
			sb.append(tmp, 0, cnt);
			if (sb.length() > 5
					&& sb.substring(sb.length() - 5).equals("</iq>")) {
				break;
			}
		}
		return sb.toString();
	}

	/**
	 * The Class XMLHandler.
	 */
	private class XMLHandler extends DefaultHandler {

		/** The cdata. */
		private String cdata;
		
		/** The has error. */
		private boolean hasError = true;
		
		/** The error string. */
		private String errorString;

		/* (non-Javadoc)
		 * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
		 */
		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			// Appends every characters chunk, so text split across several callbacks is kept whole.
			cdata = (cdata == null ? "" : cdata) + new String(ch, start, length);
		}

		/**
		 * Gets the cDATA.
		 *
		 * @return the cDATA
		 */
		public String getCDATA() {
			return cdata;
		}

		/**
		 * Checks for error.
		 *
		 * @return true, if successful
		 */
		public boolean hasError() {
			return hasError;
		}

		/**
		 * Gets the error string.
		 *
		 * @return the error string
		 */
		public String getErrorString() {
			return errorString;
		}

		/* (non-Javadoc)
		 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
		 */
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attrs) throws SAXException {
			if (localName.equalsIgnoreCase("oa")) {
				String errorcode = attrs.getValue("errorcode");
				// Any errorcode other than "200", including a missing one, marks the reply as
				// failed and keeps its errorstring.
				if (errorcode == null || !errorcode.equalsIgnoreCase("200")) {
					this.hasError = true;
					this.errorString = attrs.getValue("errorstring");
				} else {
					this.hasError = false;
				}
			}
		}

		/* (non-Javadoc)
		 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
		 */
		@Override
		public void endElement(String namespaceURI, String localName,
				String qName) throws SAXException {
		}
	}

}
