package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the remote-control hub's XML stream on TCP port 5222. It pairs a client that
 * shows the user token it was given (an identity in return), opens a stream, takes a SASL PLAIN
 * login with that identity, and then answers the engine's requests: {@code config} (its devices
 * with their IR commands, and its activities, as JSON), {@code holdAction} (an IR command pressed
 * or released, recorded in {@link #keys()}) and {@code startActivity} (kept as
 * {@link #activity()}). Each request gets one reply in one write.
 * Run alone: {@code standin.HubStandIn [host] [token]} (default 127.0.0.1, "token").
 */
public class HubStandIn {

	public static final int PORT = 5222;

	private static final Pattern REQUEST = Pattern.compile("<stream:stream[^>]*>|<auth[^>]*>.*?</auth>|<iq .*?</iq>", Pattern.DOTALL);
	private static final String OA = "<iq type=\"%s\" id=\"%s\"><oa %s errorcode=\"%s\" errorstring=\"%s\"><![CDATA[%s]]></oa></iq>";

	private final String token;
	private final String identity = UUID.randomUUID().toString();
	private final JSONObject config = new JSONObject();
	private final List<String> keys = new CopyOnWriteArrayList<>();
	/** What each IR action names ("deviceId command"), and the activities' labels by id. */
	private final Map<String, String> actions = new ConcurrentHashMap<>(), activities = new ConcurrentHashMap<>();
	private final ServerSocket server;
	private final Thread acceptor = new Thread(this::accept, "hub stand-in");
	private volatile String activity = "-1";

	public HubStandIn(String host, String token) throws IOException {
		this.token = token;
		config.put("device", new JSONArray()).put("activity", new JSONArray());
		device("10001", "Television", "Living Room TV", "PowerOn", "PowerOff", "VolumeUp", "Mute");
		device("10002", "StereoReceiver", "Receiver", "PowerToggle", "VolumeDown", "InputTuner");
		activity("20001", "Watch TV");
		activity("20002", "Listen to Radio");
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(host, PORT));
		acceptor.start();
	}

	/** The IR commands received, as "deviceId command press|release". */
	public List<String> keys() {
		return keys;
	}

	/** The id of the activity last started, "-1" for none. */
	public String activity() {
		return activity;
	}

	/** Returns once the port is free: a socket closed while a thread waits in accept is let go when that thread leaves it. */
	public void stop() throws IOException, InterruptedException {
		server.close();
		acceptor.join();
	}

	private void device(String id, String type, String label, String... commands) {
		JSONArray functions = new JSONArray();
		for (String command : commands) {
			String action = new JSONObject().put("command", command).put("type", "IRCommand").put("deviceId", id).toString();
			functions.put(new JSONObject().put("name", command).put("label", command).put("action", action));
			actions.put(action, id + " " + command);
		}
		JSONArray groups = new JSONArray().put(new JSONObject().put("name", "Default").put("function", functions));
		config.getJSONArray("device").put(new JSONObject().put("id", id).put("type", type).put("label", label).put("controlGroup", groups));
	}

	private void activity(String id, String label) {
		config.getJSONArray("activity").put(new JSONObject().put("label", label).put("id", id));
		activities.put(id, label);
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket client = server.accept();
				new Thread(() -> serve(client), "hub stand-in client").start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket client) {
		boolean authenticated = false;
		StringBuilder pending = new StringBuilder();
		byte[] buffer = new byte[4096];
		try (Socket socket = client; InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream()) {
			for (int n; (n = in.read(buffer)) > 0;) {
				pending.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
				Matcher request;
				while ((request = REQUEST.matcher(pending)).find()) {
					String text = request.group();
					pending.delete(0, request.end());
					String reply;
					if (text.startsWith("<stream:stream")) {
						reply = "<?xml version='1.0' encoding='iso-8859-1'?><stream:stream from='x.com' id='" + UUID.randomUUID()
								+ "' version='1.0' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'><stream:features>"
								+ "<mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><mechanism>PLAIN</mechanism></mechanisms></stream:features>";
					} else if (text.startsWith("<auth")) {
						String credential = text.substring(text.indexOf('>') + 1, text.indexOf("</auth>"));
						authenticated = new String(Base64.getDecoder().decode(credential), StandardCharsets.UTF_8)
								.equals(identity + "@x.com" + identity);
						reply = authenticated ? "<success xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>"
								: "<failure xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><not-authorized/></failure>";
					} else {
						reply = iq(text, authenticated);
					}
					out.write(reply.getBytes(StandardCharsets.UTF_8));
					out.flush();
				}
			}
		} catch (IOException e) {
			// the client has gone
		}
	}

	/** Answers one iq request; pair and config replies come after an empty iq, as the hub's do. */
	private String iq(String text, boolean authenticated) {
		String type = attribute(text, "type"), id = attribute(text, "id"), mime = attribute(text, "mime");
		// the reply's oa element names what the request's did
		String oa = "xmlns=\"" + attribute(text, "xmlns") + "\" mime=\"" + mime + "\"";
		String body = text.substring(text.indexOf('>', text.indexOf("<oa")) + 1, text.indexOf("</oa>"));
		Map<String, String> values = new HashMap<>();
		// values are separated by single colons; a colon inside a value is doubled
		for (String pair : body.split("(?<!:):(?!:)")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				values.put(pair.substring(0, eq), pair.substring(eq + 1).replace("::", ":"));
		}
		if (mime.endsWith(".pair")) {
			boolean paired = token.equals(values.get("token"));
			return "<iq/>" + String.format(OA, type, id, oa, paired ? "200" : "401", paired ? "OK" : "Unauthorized",
					paired ? "serverIdentity=" + UUID.randomUUID() + ":identity=" + identity + ":status=succeeded" : "");
		}
		if (!authenticated || !identity.equals(attribute(text, "from")))
			return String.format(OA, type, id, oa, "401", "Unauthorized", "");
		if (mime.endsWith("?config"))
			return "<iq/>" + String.format(OA, type, id, oa, "200", "OK", config);
		if (mime.endsWith("?holdAction") && actions.containsKey(String.valueOf(values.get("action")))) {
			keys.add(actions.get(values.get("action")) + " " + values.get("status"));
			return String.format(OA, type, id, oa, "200", "OK", "");
		}
		if (mime.endsWith("?startActivity") && activities.containsKey(String.valueOf(values.get("activityId")))) {
			activity = values.get("activityId");
			return String.format(OA, type, id, oa, "200", "OK", "");
		}
		return String.format(OA, type, id, oa, "400", "Bad Request", "");
	}

	private static String attribute(String text, String name) {
		Matcher value = Pattern.compile("\\s" + name + "=\"([^\"]*)\"").matcher(text);
		return value.find() ? value.group(1) : "";
	}

	public static void main(String[] args) throws IOException {
		String host = args.length > 0 ? args[0] : "127.0.0.1";
		HubStandIn hub = new HubStandIn(host, args.length > 1 ? args[1] : "token");
		System.out.println("hub stand-in on " + host + ":" + PORT + ", identity " + hub.identity);
	}
}
