package standin;

import java.net.URL;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import org.cybergarage.http.HTTPServer;
import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.UPnP;
import org.cybergarage.upnp.control.ActionListener;
import org.cybergarage.xml.Node;

/**
 * Stand-in host for a UPnP AV device (media renderer, media server): a cybergarage Device whose
 * description and service descriptions are built from its subclass's action lists, served with
 * its control and eventing on a free loopback port. It hosts only the device's HTTP side, with
 * no SSDP, since Device.start() would also announce by multicast on the default interface; a
 * caller reads the description at {@link #location}, as a control point does once it has found
 * the device ({@link #find()}).
 */
public abstract class UPnPDeviceStandIn implements ActionListener {

	public final String location;
	protected final Device device = new Device();
	private final HTTPServer server = new HTTPServer();

	/**
	 * @param services one array a service: its name (AVTransport), then one action an entry,
	 *        "Name In1 In2 > Out1 Out2"; each argument gets a string state variable of its name
	 * @param evented state variables that send events, in every service
	 */
	protected UPnPDeviceStandIn(String deviceType, String[][] services, String... evented) throws Exception {
		if (!server.open("127.0.0.1", 0))
			throw new IllegalStateException("no loopback port");
		int port = server.getServerSock().getLocalPort();
		location = "http://127.0.0.1:" + port + "/description.xml";
		StringBuilder desc = new StringBuilder("<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
				+ "<specVersion><major>1</major><minor>0</minor></specVersion><device><deviceType>urn:schemas-upnp-org:device:")
				.append(deviceType).append(":1</deviceType><friendlyName>").append(deviceType)
				.append(" stand-in</friendlyName><UDN>uuid:").append(UUID.randomUUID()).append("</UDN><serviceList>");
		for (String[] service : services)
			desc.append("<service><serviceType>").append(type(service[0])).append("</serviceType><serviceId>urn:upnp-org:serviceId:")
					.append(service[0]).append("</serviceId><SCPDURL>/").append(service[0]).append("/scpd.xml</SCPDURL><controlURL>/")
					.append(service[0]).append("/control</controlURL><eventSubURL>/").append(service[0]).append("/event</eventSubURL></service>");
		device.loadDescription(desc.append("</serviceList></device></root>").toString());
		for (String[] service : services) {
			StringBuilder scpd = new StringBuilder("<?xml version=\"1.0\"?><scpd xmlns=\"urn:schemas-upnp-org:service-1-0\">"
					+ "<specVersion><major>1</major><minor>0</minor></specVersion><actionList>");
			Set<String> variables = new LinkedHashSet<String>();
			for (int i = 1; i < service.length; i++) {
				String[] words = service[i].split(" ");
				scpd.append("<action><name>").append(words[0]).append("</name><argumentList>");
				String direction = "in";
				for (int w = 1; w < words.length; w++) {
					if (words[w].equals(">")) {
						direction = "out";
						continue;
					}
					variables.add(words[w]);
					scpd.append("<argument><name>").append(words[w]).append("</name><direction>").append(direction)
							.append("</direction><relatedStateVariable>").append(words[w]).append("</relatedStateVariable></argument>");
				}
				scpd.append("</argumentList></action>");
			}
			scpd.append("</actionList><serviceStateTable>");
			for (String variable : evented)
				scpd.append("<stateVariable sendEvents=\"yes\"><name>").append(variable).append("</name><dataType>string</dataType></stateVariable>");
			for (String variable : variables)
				scpd.append("<stateVariable sendEvents=\"no\"><name>").append(variable).append("</name><dataType>string</dataType></stateVariable>");
			device.getService(type(service[0])).loadSCPD(scpd.append("</serviceStateTable></scpd>").toString());
		}
		// the port of the URLBase that the served description gets
		device.setHTTPPort(port);
		device.setActionListener(this);
		server.addRequestListener(device);
		server.start();
	}

	private static String type(String service) {
		return "urn:schemas-upnp-org:service:" + service + ":1";
	}

	/** Text for an XML element or attribute value. */
	protected static String escape(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Fails the action with a UPnP error; the caller returns what this returns. */
	protected static boolean fail(Action action, int code, String description) {
		action.setStatus(code, description);
		return false;
	}

	/** Sends an evented state variable's new value to the service's subscribers. */
	protected void event(String service, String variable, String value) {
		device.getService(type(service)).getStateVariable(variable).setValue(value);
	}

	/**
	 * The device as a control point holds it after discovery: its description and service
	 * descriptions read over HTTP from {@link #location}.
	 */
	public Device find() throws Exception {
		Node root = UPnP.getXMLParser().parse(new URL(location));
		Device found = new Device(root, root.getNode("device"));
		found.setLocation(location);
		return found;
	}

	public void stop() {
		server.stop();
		server.close();
	}
}
