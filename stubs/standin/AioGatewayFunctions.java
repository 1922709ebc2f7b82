package standin;

import static standin.GatewayStandIn.ERROR;
import static standin.GatewayStandIn.SUCCESS;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the AIO gateway's device functions of the /command API, registered in
 * GatewayStandIn: Send2 (IR and RF codes), SendSC and the other typed commands, the irrigation
 * boards' HY functions, GetStates, inGetState, and the registration of sensors and variables.
 * It keeps each device's state as GetStates reports it ({"type","adr","state"}) and changes it
 * on the commands whose effect that state shows. It also plays the gateway's push events, UDP
 * {XC_EVT}{"type":..,"data":..} to port 1902 on loopback; run alone it sends one:
 * {@code standin.AioGatewayFunctions <type> <data>}.
 */
public class AioGatewayFunctions {

	private static final List<String> SYSVARS = Arrays.asList("EVENT", "ONOFF", "INT", "FLOAT", "STRING");
	/** Functions answered with success and no state change. */
	private static final String PLAIN = "Send2 SendFHT80b refreshER refreshhm resetROIS SIAUGreset SetHYPauseTime SetHYStop"
			+ " StartHY NextHY StopHY IncHYHour IncHYMinute DecHYHour DecHYMinute SetHYManual SetHYManualTime SetHYDay"
			+ " SetHYStation SetHYStationTime";
	private static final String BOARD = "0000000:0000:0000:" + "000".repeat(8);
	private static final String RUN = "00000:00:" + "000".repeat(8);

	/** Device states by "TYPE adr"; the groups' states (EVENT) are the task functions'. */
	private final Map<String, String> states = new ConcurrentSkipListMap<>();
	private GatewayStandIn gateway;

	static void register(GatewayStandIn gateway) {
		AioGatewayFunctions f = new AioGatewayFunctions();
		f.gateway = gateway;
		for (String name : PLAIN.split(" "))
			gateway.function(name, r -> SUCCESS);
		gateway.function("SendSC", f::sendSC);
		gateway.function("GetStates", f::getStates);
		gateway.function("inGetState", r -> f.states.containsKey("IN " + r.query("adr"))
				? SUCCESS + new JSONObject().put("state", f.states.get("IN " + r.query("adr"))) : ERROR);
		gateway.function("setVar", f::setVar);
		gateway.function("DelVar", r -> f.remove(SYSVARS, r.query("id")));
		gateway.function("AddSensor", r -> f.add(r.query("type"), r.query("adr")));
		gateway.function("DelSensor", r -> f.remove(Arrays.asList(String.valueOf(r.query("type")).toUpperCase()), r.query("adr")));
		gateway.function("addSIAU", r -> f.add("SIAU", r.query("adr")));
		gateway.function("delSIAU", r -> f.remove(Arrays.asList("SIAU"), r.query("adr")));
		gateway.function("SetHYBoard", r -> f.flag("HY " + r.query("board"), BOARD, 0, r.query("value")));
		gateway.function("SetHYRain", r -> f.flag("HY " + r.query("board"), BOARD, 3, r.query("value")));
		gateway.function("SetHYLeak", r -> f.flag("HY " + r.query("board"), BOARD, 5, r.query("value")));
		gateway.function("SetHYRun", r -> f.flag("HL " + r.query("board") + r.query("run"), RUN, 0, r.query("value")));
		gateway.function("SetHYBudget", r -> f.set("HY " + r.query("board"), BOARD, 8, String.format("%02X", Integer.parseInt(r.query("value")))));
	}

	/** A radio frame: FS20 and ER devices and IN blinds report the new state back. */
	private String sendSC(HttpStandIn.Request request) {
		String type = request.query("type"), data = request.query("data");
		if (type == null || data == null)
			return ERROR;
		int n = data.length();
		if (type.equals("FS20") && n == 10)
			states.put("FS20 " + data.substring(0, 6), data.substring(6, 8) + ":" + data.substring(8));
		// an ER blind moves down, up or stops (status 11, 10, 13), valid, automatic, unlocked
		int er = Arrays.asList("00", "01", "02").indexOf(data.substring(Math.max(0, n - 2)));
		if (type.equals("ER") && n > 2 && er >= 0)
			states.put("ER " + data.substring(0, n - 2), "91" + new String[] { "0B", "0A", "0D" }[er]);
		// an IN blind moved to a position: its 16-byte state holds the percent in byte 13
		if (type.equals("IN") && n == 6 && data.startsWith("18", 2))
			set("IN " + data.substring(0, 2), "0".repeat(32), 26, data.substring(4));
		// the gateway's own LED (data 01<colour>) shows its colour
		if (type.equals("RGB") && n == 4)
			states.put("RGB " + data.substring(0, 2), data.substring(2));
		return SUCCESS;
	}

	/** All states, or those of the boards in the bit mask "board"; "start" and "count" (both hex) page them. */
	private String getStates(HttpStandIn.Request request) {
		String board = request.query("board"), start = request.query("start"), count = request.query("count");
		List<JSONObject> list = new ArrayList<>();
		Map<String, String> all = new ConcurrentSkipListMap<>(states);
		gateway.tasks.groupStates().forEach((id, active) -> all.put("EVENT " + id, active));
		for (Map.Entry<String, String> state : all.entrySet()) {
			String[] key = state.getKey().split(" ", 2);
			if (board != null && !((key[0].equals("HY") || key[0].equals("HL"))
					&& (Integer.parseInt(board, 16) >> (key[1].charAt(0) - '1') & 1) == 1))
				continue;
			list.add(new JSONObject().put("type", key[0]).put("adr", key[1]).put("state", state.getValue()));
		}
		int from = Math.min(list.size(), start == null ? 0 : Integer.parseInt(start, 16));
		int to = count == null ? list.size() : Math.min(list.size(), from + Integer.parseInt(count, 16));
		return SUCCESS + new JSONArray(list.subList(from, to));
	}

	private String setVar(HttpStandIn.Request request) {
		String type = String.valueOf(request.query("type")).toUpperCase(), value = request.query("value");
		if (!SYSVARS.contains(type) || request.query("id") == null)
			return ERROR;
		try {
			value = value == null ? "" : type.equals("INT") ? Integer.toHexString(Integer.parseInt(value)).toUpperCase() : value;
		} catch (NumberFormatException e) {
			return ERROR;
		}
		states.put(type + " " + request.query("id"), value);
		return SUCCESS;
	}

	private String add(String type, String adr) {
		if (type == null || adr == null)
			return ERROR;
		states.putIfAbsent(type.toUpperCase() + " " + adr.replace(".", ""), "");
		return SUCCESS;
	}

	private String remove(List<String> types, String adr) {
		return adr != null && states.keySet().removeIf(key -> key.endsWith(" " + adr.replace(".", ""))
				&& types.contains(key.substring(0, key.indexOf(' ')))) ? SUCCESS : ERROR;
	}

	/** Sets one digit of a state: off 0, on 1, sensor 2, toggle flips 0 and 1. */
	private String flag(String key, String initial, int index, String value) {
		int digit = Arrays.asList("off", "on", "sensor").indexOf(value);
		if (digit < 0 && !"toggle".equals(value))
			return ERROR;
		char old = states.getOrDefault(key, initial).charAt(index);
		return set(key, initial, index, digit >= 0 ? String.valueOf(digit) : old == '1' ? "0" : "1");
	}

	private String set(String key, String initial, int index, String text) {
		String old = states.getOrDefault(key, initial);
		states.put(key, old.substring(0, index) + text + old.substring(index + text.length()));
		return SUCCESS;
	}

	/** Sends one push event as the gateway does. */
	public static void push(String type, String data) throws IOException {
		byte[] event = ("{XC_EVT}" + new JSONObject().put("type", type).put("data", data)).getBytes(StandardCharsets.UTF_8);
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.send(new DatagramPacket(event, event.length, InetAddress.getLoopbackAddress(), 1902));
		}
	}

	public static void main(String[] args) throws IOException {
		push(args[0], args[1]);
	}
}
