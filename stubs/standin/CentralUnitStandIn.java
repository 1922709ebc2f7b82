package standin;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Stand-in for a smart-home central unit: its XML API over HTTPS, POST /cmd (port 443, which the
 * client fixes), with the self-signed certificate in stubs/centralunit.p12. The reply is chosen by
 * the request's xsi:type. It checks users (password sent as Base64 of its SHA-256 digest, or
 * empty), sessions and the protocol version, and keeps locations, logical devices and their
 * states in memory: a SetActuatorStates request replaces the states that
 * GetAllLogicalDeviceStates reads back, and every change of the entities raises the configuration
 * version. Run alone: {@code standin.CentralUnitStandIn [host] [user] [password]}.
 */
public class CentralUnitStandIn {

	public static final String KEYSTORE = "stubs/centralunit.p12";
	static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	/** Passwords by user name. */
	public final Map<String, String> users = new ConcurrentHashMap<>();
	/** The protocol version requests must carry. */
	public volatile String version = "1.60";

	private int config = 1;
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();
	private final Map<String, String> locations = new LinkedHashMap<>();
	private final Map<String, Device> devices = new LinkedHashMap<>();
	private final HttpStandIn https;

	private static class Device {
		String type, physicalId, locationId, name, offSettings = "";
		Element state;
	}

	public CentralUnitStandIn(String host) throws Exception {
		https = new HttpStandIn(host, 443, HttpStandIn.tls(KEYSTORE));
		https.route("/cmd", request -> new HttpStandIn.Reply(200, answer(request.bodyText())));
	}

	public synchronized void location(String id, String name) {
		locations.put(id, name);
		config++;
	}

	/**
	 * Adds a logical device of the given type; its logical id is the LID of its state, written as
	 * a LogicalDeviceState element with xsi:type. The Ppt entries of a state become the device's
	 * default off settings.
	 */
	public synchronized void device(String type, String physicalId, String locationId, String name, String stateXml)
			throws Exception {
		Device device = new Device();
		device.type = type;
		device.physicalId = physicalId;
		device.locationId = locationId;
		device.name = name;
		device.state = (Element)parse("<w xmlns:xsi=\"" + XSI + "\">" + stateXml + "</w>").getFirstChild();
		Node ppts = device.state.getElementsByTagName("Ppts").item(0);
		for (Node ppt = ppts == null ? null : ppts.getFirstChild(); ppt != null; ppt = ppt.getNextSibling())
			device.offSettings += xml(ppt);
		devices.put(device.state.getAttribute("LID"), device);
		config++;
	}

	/** Gives a device a new logical id, as the unit does when its configuration changes. */
	public synchronized void reassign(String logicalId, String newLogicalId) {
		Device device = devices.remove(logicalId);
		device.state.setAttribute("LID", newLogicalId);
		devices.put(newLogicalId, device);
		config++;
	}

	public void expireSessions() {
		sessions.clear();
	}

	public List<HttpStandIn.Request> requests() {
		return https.requests();
	}

	public void stop() {
		https.stop();
	}

	private synchronized String answer(String body) {
		try {
			Element request = parse(body);
			String type = request.getAttributeNS(XSI, "type");
			String id = request.getAttribute("RequestId");
			String session = request.getAttribute("SessionId");
			if (!version.equals(request.getAttribute("Version")))
				return reply("VersionMismatchErrorResponse", id, session, " DetectedVersion=\""
						+ request.getAttribute("Version") + "\" ExpectedVersion=\"" + version + "\"", "");
			if (type.equals("LoginRequest")) {
				String password = users.get(request.getAttribute("UserName"));
				if (password == null || !encode(password).equals(request.getAttribute("UserPassword")))
					return reply("AuthenticationErrorResponse", id, "", " Error=\"InvalidCredentials\"", "");
				session = UUID.randomUUID().toString();
				sessions.add(session);
				return reply("LoginResponse", id, session, "", "<UserRoles/>");
			}
			if (!sessions.contains(session))
				return reply("AuthenticationErrorResponse", id, "", " Error=\"IllegalSessionId\"", "");
			StringBuilder content = new StringBuilder();
			if (type.equals("GetEntitiesRequest")) {
				content.append("<LCs>");
				for (Map.Entry<String, String> location : locations.entrySet())
					content.append("<LC Name=\"" + location.getValue() + "\"><Id>" + location.getKey() + "</Id></LC>");
				content.append("</LCs><LDs>");
				for (Map.Entry<String, Device> entry : devices.entrySet()) {
					Device device = entry.getValue();
					content.append("<LD xsi:type=\"" + device.type + "\" Name=\"" + device.name + "\" LCID=\""
							+ device.locationId + "\"><Id>" + entry.getKey() + "</Id><BDId>" + device.physicalId + "</BDId>");
					if (device.type.endsWith("Actuator"))
						content.append("<ActCls>" + device.type + "</ActCls>");
					if (!device.offSettings.isEmpty())
						content.append("<DOfStgs xsi:type=\"GenericActuatorSettings\"><Id>" + entry.getKey() + "-off</Id><AcId>"
								+ entry.getKey() + "</AcId><Ppts>" + device.offSettings + "</Ppts></DOfStgs>");
					content.append("</LD>");
				}
				content.append("</LDs>");
				return reply("GetEntitiesResponse", id, session, " ConfigurationVersion=\"" + config + "\"", content.toString());
			}
			if (type.equals("GetAllLogicalDeviceStatesRequest")) {
				for (Device device : devices.values())
					content.append(xml(device.state));
				return reply("GetAllLogicalDeviceStatesResponse", id, session, "", "<States>" + content + "</States>");
			}
			if (type.equals("SetActuatorStatesRequest")) {
				Node states = request.getElementsByTagName("ActuatorStates").item(0);
				for (Node state = states.getFirstChild(); state != null; state = state.getNextSibling()) {
					if (!(state instanceof Element))
						continue;
					Device device = devices.get(((Element)state).getAttribute("LID"));
					if (device == null)
						return reply("GenericSHCErrorResponse", id, session, " Assembly=\"Control\" Module=\"LogicalDevice\" Code=\"404\"", "");
					device.state = (Element)state;
				}
				return reply("ControlResultResponse", id, session, " Result=\"Ok\"", "");
			}
			return reply("GenericSHCErrorResponse", id, session, " Assembly=\"Api\" Module=\"" + type + "\" Code=\"400\"", "");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private String reply(String type, String requestId, String session, String attributes, String content) {
		return "<BaseResponse xmlns:xsi=\"" + XSI + "\" xsi:type=\"" + type + "\" Version=\"" + version
				+ "\" CorrespondingRequestId=\"" + requestId + "\" SessionId=\"" + session
				+ "\" CurrentConfigurationVersion=\"" + config + "\"" + attributes + ">" + content + "</BaseResponse>";
	}

	static String encode(String password) throws Exception {
		if (password.isEmpty())
			return "";
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(digest);
	}

	private static Element parse(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
	}

	private static String xml(Node node) throws Exception {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter out = new StringWriter();
		transformer.transform(new DOMSource(node), new StreamResult(out));
		return out.toString();
	}

	public static void main(String[] args) throws Exception {
		String host = args.length > 0 ? args[0] : "127.0.0.10";
		CentralUnitStandIn unit = new CentralUnitStandIn(host);
		unit.users.put(args.length > 1 ? args[1] : "admin", args.length > 2 ? args[2] : "");
		System.out.println("central unit stand-in on https://" + host + ":443/cmd");
	}
}
