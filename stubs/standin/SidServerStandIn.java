package standin;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the system ID server's {@code api.php} (sid-server.example, port 80), with what it
 * keeps in memory:
 * <ul>
 * <li>{@code id=apitoken&mode=new|check|clear&token=}: hands out a new system ID token
 * ({@code {XC_SUC}{"TOKEN":"..."}}), checks one or clears it;</li>
 * <li>{@code id=aioGatewayEdit&com=read|write|remove|removeall&XC_TOKEN=&gop_id=}: the e-mail event
 * rules of a token. {@code read} lists them ({@code {XC_SUC}[...]}), {@code write} (POST, form
 * body) adds one and gives it a gop_id, {@code remove} deletes the one with that gop_id.</li>
 * </ul>
 * Tokens are matched without regard to case; one it did not hand out gets
 * {@code {XC_ERR}access denied }. Run alone: {@code standin.SidServerStandIn [host] [port]}.
 */
public class SidServerStandIn {

	public static final String SUCCESS = "{XC_SUC}";
	public static final String DENIED = "{XC_ERR}access denied ";

	/** Rules by gop_id, by upper-case token. */
	private final Map<String, Map<String, JSONObject>> tokens = new ConcurrentHashMap<>();
	private final AtomicInteger nextRule = new AtomicInteger(1);
	private final Random random = new Random();
	private final HttpStandIn http;

	public SidServerStandIn(String host, int port) throws IOException {
		http = new HttpStandIn(host, port);
		http.route("/api.php", request -> {
			String id = request.query("id");
			if ("apitoken".equals(id))
				return new HttpStandIn.Reply(200, token(request.query("mode"), request.query("token")));
			if ("aioGatewayEdit".equals(id))
				return new HttpStandIn.Reply(200, edit(request));
			return new HttpStandIn.Reply(404, "unknown api " + id);
		});
	}

	public HttpStandIn http() {
		return http;
	}

	public void stop() {
		http.stop();
	}

	private String token(String mode, String token) {
		if ("new".equals(mode)) {
			String created = String.format("%08x", random.nextInt());
			tokens.put(created.toUpperCase(), new ConcurrentSkipListMap<>());
			return SUCCESS + new JSONObject().put("TOKEN", created);
		}
		if (token == null || !tokens.containsKey(token.toUpperCase()))
			return DENIED;
		if ("clear".equals(mode))
			tokens.remove(token.toUpperCase());
		else if (!"check".equals(mode))
			return "{XC_ERR}unknown mode " + mode;
		return SUCCESS;
	}

	private String edit(HttpStandIn.Request request) {
		String token = request.query("XC_TOKEN");
		Map<String, JSONObject> rules = token == null ? null : tokens.get(token.toUpperCase());
		if (rules == null)
			return DENIED;
		String com = request.query("com");
		if ("read".equals(com))
			return SUCCESS + new JSONArray(rules.values());
		if ("write".equals(com)) {
			JSONObject rule = new JSONObject();
			for (String pair : request.bodyText().split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					rule.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
			String id = String.valueOf(nextRule.getAndIncrement());
			rules.put(id, rule.put("gop_id", id).put("gop_gateway", token.toUpperCase()));
			return SUCCESS;
		}
		if ("remove".equals(com))
			return rules.remove(String.valueOf(request.query("gop_id"))) == null ? "{XC_ERR}unknown gop_id" : SUCCESS;
		if ("removeall".equals(com)) {
			rules.clear();
			return SUCCESS;
		}
		return "{XC_ERR}unknown com " + com;
	}

	public static void main(String[] args) throws IOException {
		String host = args.length > 0 ? args[0] : "127.0.0.3";
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
		new SidServerStandIn(host, port);
		System.out.println("SID server stand-in on " + host + ":" + port);
	}
}
