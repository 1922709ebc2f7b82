package standin;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * Stand-in for the task planner server: {@code GET /taskplanner/<list>?cmd=on|off|toggle&id=<task>}
 * switches a task of a list, and {@code GET /taskplanner/states?cmd=getall} answers
 * {"<list>":{"<task>":{"Active":bool}}}. Run alone: {@code standin.AioServerStandIn [host] [port]}.
 */
public class AioServerStandIn {

	private final JSONObject lists = new JSONObject();
	private final HttpStandIn http;

	public AioServerStandIn(String host, int port) throws IOException {
		http = new HttpStandIn(host, port);
		http.route("/taskplanner/", this::taskplanner);
	}

	public int port() {
		return http.port();
	}

	public void stop() {
		http.stop();
	}

	private synchronized HttpStandIn.Reply taskplanner(HttpStandIn.Request request) {
		String list = request.uri.split("\\?")[0].substring("/taskplanner/".length());
		String cmd = request.query("cmd"), id = request.query("id");
		if (list.equals("states") && "getall".equals(cmd))
			return new HttpStandIn.Reply(200, lists.toString());
		if (id == null || !Arrays.asList("on", "off", "toggle").contains(cmd))
			return new HttpStandIn.Reply(400, "bad request");
		if (!lists.has(list))
			lists.put(list, new JSONObject());
		JSONObject task = lists.getJSONObject(list).optJSONObject(id);
		boolean active = cmd.equals("toggle") ? task == null || !task.getBoolean("Active") : cmd.equals("on");
		lists.getJSONObject(list).put(id, new JSONObject().put("Active", active));
		return new HttpStandIn.Reply(200, lists.getJSONObject(list).getJSONObject(id).toString());
	}

	public static void main(String[] args) throws IOException {
		String host = args.length > 0 ? args[0] : "127.0.0.1";
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
		AioServerStandIn standIn = new AioServerStandIn(host, port);
		System.out.println("task planner stand-in on " + host + ":" + standIn.port());
	}
}
