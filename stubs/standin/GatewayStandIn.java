package standin;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Stand-in for a home-automation gateway: its HTTP API {@code /command?XC_FNC=...} (port 80 on
 * the real device). It keeps its settings in memory, so what a client writes can be read back.
 * The functions it answers are registered by name (case-insensitive) from the function groups in
 * this folder. Its UDP side (discovery, login, settings on port 1901) is {@link GatewayUdpStandIn}.
 * Run alone it plays one gateway per address: {@code standin.GatewayStandIn [host[:http port]]...}.
 */
public class GatewayStandIn {

	public static final String SUCCESS = "{XC_SUC}";
	public static final String ERROR = "{XC_ERR}";
	public static final String AUTH_ERROR = "{XC_AUT}";

	/** Settings by name; XC_PASS must match "password" (the user password) or "adminPassword". */
	public final Map<String, String> settings = new ConcurrentHashMap<>();

	private final Map<String, Function<HttpStandIn.Request, String>> functions = new ConcurrentHashMap<>();
	private final HttpStandIn http;
	private final GatewayUdpStandIn udp;
	final GatewayTaskFunctions tasks;

	public GatewayStandIn(String host, int httpPort) throws IOException {
		settings.put("password", "");
		settings.put("adminPassword", "admin");
		http = new HttpStandIn(host, httpPort);
		http.route("/command", this::command);
		tasks = GatewayTaskFunctions.register(this);
		AioGatewayFunctions.register(this);
		GatewayEEPFunctions.register(this);
		GatewaySettingFunctions.register(this);
		udp = new GatewayUdpStandIn(this, host);
	}

	/** Answers XC_FNC=name with what the function returns for the request. */
	public void function(String name, Function<HttpStandIn.Request, String> answer) {
		functions.put(name.toLowerCase(), answer);
	}

	public HttpStandIn http() {
		return http;
	}

	public void stop() {
		http.stop();
		udp.stop();
	}

	private HttpStandIn.Reply command(HttpStandIn.Request request) {
		String password = request.query("XC_PASS");
		if (password != null && !password.equals(settings.get("password")) && !password.equals(settings.get("adminPassword")))
			return new HttpStandIn.Reply(200, AUTH_ERROR);
		String name = request.query("XC_FNC");
		Function<HttpStandIn.Request, String> answer = name == null ? null : functions.get(name.toLowerCase());
		if (answer == null)
			return new HttpStandIn.Reply(200, ERROR + "01,unknown function " + name);
		return new HttpStandIn.Reply(200, answer.apply(request));
	}

	public static void main(String[] args) throws IOException {
		for (String arg : args.length > 0 ? args : new String[] { "127.0.0.1" }) {
			String host = arg.split(":")[0];
			int port = arg.contains(":") ? Integer.parseInt(arg.split(":")[1]) : 80;
			GatewayStandIn gateway = new GatewayStandIn(host, port);
			System.out.println("gateway stand-in " + gateway.settings.get("MAC") + " on " + host + ":" + port
					+ " (HTTP) and UDP " + GatewayUdpStandIn.PORT);
		}
	}
}
