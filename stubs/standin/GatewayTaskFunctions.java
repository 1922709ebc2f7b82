package standin;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the gateway's task configuration space, as functions of {@link GatewayStandIn}:
 * the actions, events, groups and tasks (timers) that {@code Add...} stores by their hex id and
 * {@code GetAll} lists as {@code {XC_SUC}[{"sys":"Action","id":"01",...},...]}, with
 * {@code Del...}, {@code doAction}, {@code doGroup}, {@code toggleEvent&group=},
 * {@code saveGroup} and {@code fEEPReset&type=} (01 tasks, 02 events, 03 actions, 05 groups,
 * FF all).
 */
public class GatewayTaskFunctions {

	private static final String[] RESET_TYPES = { "01", "Task", "02", "Event", "03", "Action", "05", "Group" };

	/** Items by kind ("Action", "Event", "Group", "Task"), then by upper-case id. */
	private final Map<String, Map<String, JSONObject>> items = new LinkedHashMap<>();

	public static GatewayTaskFunctions register(GatewayStandIn gateway) {
		return new GatewayTaskFunctions(gateway);
	}

	/** Whether each group (an EVENT in GetStates) is active, "1" or "0", by id. */
	public Map<String, String> groupStates() {
		Map<String, String> states = new LinkedHashMap<>();
		for (JSONObject group : items.get("Group").values())
			states.put(group.getString("id"), group.getString("active"));
		return states;
	}

	private GatewayTaskFunctions(GatewayStandIn gateway) {
		// a field is "key" or "key:query parameter"
		add(gateway, "Action", "type", "code", "rf", "ir");
		add(gateway, "Event", "active", "type", "code");
		add(gateway, "Group", "active", "triggerids:triggerIDs", "actionids:actionIDs");
		add(gateway, "Task", "active", "days:day", "time", "dateStart", "dateEnd");
		gateway.function("doAction", request -> find("Action", request.query("id")) == null ? unknown() : GatewayStandIn.SUCCESS);
		gateway.function("doGroup", request -> find("Group", request.query("id")) == null ? unknown() : GatewayStandIn.SUCCESS);
		gateway.function("toggleEvent", request -> {
			JSONObject group = find("Group", request.query("group"));
			if (group == null)
				return unknown();
			group.put("active", "1".equals(group.getString("active")) ? "0" : "1");
			return GatewayStandIn.SUCCESS;
		});
		gateway.function("saveGroup", request -> {
			JSONObject group = find("Group", request.query("id"));
			if (group == null)
				return unknown();
			group.put("active", request.query("active"));
			return GatewayStandIn.SUCCESS;
		});
		gateway.function("fEEPReset", request -> {
			String type = request.query("type");
			boolean known = false;
			for (int i = 0; i < RESET_TYPES.length; i += 2) {
				if (RESET_TYPES[i].equalsIgnoreCase(type) || "FF".equalsIgnoreCase(type)) {
					items.get(RESET_TYPES[i + 1]).clear();
					known = true;
				}
			}
			return known ? GatewayStandIn.SUCCESS : GatewayStandIn.ERROR + "03,unknown type " + type;
		});
		gateway.function("GetAll", request -> {
			JSONArray all = new JSONArray();
			for (Map<String, JSONObject> kind : items.values())
				kind.values().forEach(all::put);
			return GatewayStandIn.SUCCESS + all;
		});
	}

	/** Registers Add<sys> and Del<sys> for one kind of item. */
	private void add(GatewayStandIn gateway, String sys, String... fields) {
		Map<String, JSONObject> kind = new ConcurrentSkipListMap<>();
		items.put(sys, kind);
		gateway.function("Add" + sys, request -> {
			String id = request.query("id");
			if (id == null || id.isEmpty())
				return unknown();
			JSONObject item = new JSONObject().put("sys", sys).put("id", id.toUpperCase());
			for (String field : fields) {
				String[] names = field.split(":");
				String value = request.query(names[names.length - 1]);
				if (value == null)
					return GatewayStandIn.ERROR + "03,missing " + names[names.length - 1];
				item.put(names[0], value);
			}
			kind.put(id.toUpperCase(), item);
			return GatewayStandIn.SUCCESS;
		});
		gateway.function("Del" + sys, request -> {
			String id = request.query("id");
			return id == null || kind.remove(id.toUpperCase()) == null ? unknown() : GatewayStandIn.SUCCESS;
		});
	}

	private JSONObject find(String sys, String id) {
		return id == null ? null : items.get(sys).get(id.toUpperCase());
	}

	private static String unknown() {
		return GatewayStandIn.ERROR + "02,unknown id";
	}
}
