package standin;

import java.io.IOException;
import java.util.function.Function;

/**
 * Stand-ins for networked TVs and players, on the HTTP and socket stand-ins: the pairing and key
 * API of a TV on HTTP 8080 ({@link #pairedTv}), and SOAP control endpoints ({@link #soap}). Run
 * alone, {@code standin.TvStandIn [host]} starts such a TV (pair code 1234) with its key datagrams
 * on UDP 7070, the remote-key protocol on TCP 2323 with the source API on HTTP 1925, and a SOAP
 * endpoint on 55000, and prints what arrives over HTTP.
 */
public class TvStandIn {

	/** The session a paired client gets. */
	public static final int SESSION = 4711;

	/**
	 * Answers an auth request whose {@code <value>} is the pair code with the session, a wrong
	 * code with 401, and key commands with 200.
	 */
	public static HttpStandIn pairedTv(String host, int port, String pairCode) throws IOException {
		Function<HttpStandIn.Request, HttpStandIn.Reply> auth = request -> request.bodyText().contains("<value>" + pairCode + "</value>")
				? new HttpStandIn.Reply(200, "<envelope><ROAPError>200</ROAPError><session>" + SESSION + "</session></envelope>")
				: new HttpStandIn.Reply(401, "<envelope><ROAPError>401</ROAPError></envelope>");
		return new HttpStandIn(host, port).route("/hdcp/api/auth", auth).route("/roap/api/auth", auth)
				.reply("/hdcp/api/dtv_wifirc", 200, "<envelope><ROAPError>200</ROAPError></envelope>")
				.reply("/roap/api/command", 200, "<envelope><ROAPError>200</ROAPError></envelope>");
	}

	/** Answers a POST that names its SOAP action with an empty response envelope, else 400. */
	public static HttpStandIn.Reply soap(HttpStandIn.Request request) {
		String action = request.header("SOAPACTION");
		if (action == null || !request.method.equals("POST"))
			return new HttpStandIn.Reply(400, "no SOAP action");
		String name = action.substring(action.indexOf('#') + 1).replace("\"", "");
		return new HttpStandIn.Reply(200, "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><u:"
				+ name + "Response xmlns:u=\"urn:control\"/></s:Body></s:Envelope>");
	}

	public static void main(String[] args) throws IOException {
		String host = args.length > 0 ? args[0] : "127.0.0.1";
		Function<HttpStandIn.Request, HttpStandIn.Reply> print = request -> {
			System.out.println(request);
			return soap(request);
		};
		pairedTv(host, 8080, "1234").route("/", print);
		SocketStandIn.udp(host, 7070);
		SocketStandIn.tcp(host, 2323, SocketStandIn::remoteKeys);
		new HttpStandIn(host, 1925).route("/", request -> {
			System.out.println(request);
			return new HttpStandIn.Reply(200, "");
		});
		new HttpStandIn(host, 55000).route("/", print);
		System.out.println("TV stand-ins on " + host + ": HTTP 8080, UDP 7070, TCP 2323, HTTP 1925, SOAP 55000");
	}
}
