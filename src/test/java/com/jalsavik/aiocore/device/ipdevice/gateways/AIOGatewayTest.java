/*
 * Tests AIOGateway against a local GatewayStandIn over HTTP. The constructor gives the server and
 * the gateway the same password and points the gateway at the server's port. The helpers build
 * devices, commands and state-request maps. lastQuery reads back the query of the most recent
 * request, so each test can check the exact URL a command produced. The tests cover command URLs,
 * refused commands, states that commands change, paged reading of all states, and registering and
 * deleting elements. The server is stopped after each test.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalsavik.aiocore.Command;
import com.jalsavik.aiocore.ExecuteCommandResultEvent;
import com.jalsavik.aiocore.UpdateStatesResultEvent;
import com.jalsavik.aiocore.device.Device;
import com.jalsavik.aiocore.transmission.http.HttpClientFactoryImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.jalsavik.aiocore.taskmanager.GatewayGroupHandlerFactory;

import org.junit.After;
import org.junit.Test;

import standin.GatewayStandIn;

public class AIOGatewayTest {

	private final GatewayStandIn standIn;
	private final AIOGateway gateway;

	public AIOGatewayTest() throws Exception {
		// Port 0 is passed here, and the port actually in use is read back through http().port()
		// on the next lines.
		standIn = new GatewayStandIn("127.0.0.1", 0);
		standIn.settings.put("password", "pw");
		gateway = gateway(new AIOGateway(new HttpClientFactoryImpl(), null), standIn.http().port());
		// This must match the "password" setting above. commandsChangeTheStatesItReads later sets
		// it to "wrong" to show that a mismatch fails.
		gateway.password = "pw";
	}

	@After
	public void stop() {
		standIn.stop();
	}

	/**
	 * Generic, so it hands back the same subclass it was given. It sets only the address and the
	 * port, and the port is set as a string.
	 */
	static <G extends Gateway> G gateway(G gateway, int port) {
		gateway.ipAddress = "127.0.0.1";
		gateway.port = String.valueOf(port);
		return gateway;
	}

	static Device device(String type, String address, String data) {
		Device device = new Device();
		device.type = type;
		device.address = address;
		device.data = data;
		return device;
	}

	/** A command for the device behind the gateway, as the command handler hands it on. */
	static Command command(String type, String address, String data, String function) {
		// The name is "room.dev." plus the function, so states that come back with the result are
		// keyed under room.dev, as in "room.dev:state".
		Command command = new Command("room.dev." + function, false);
		command.putParameter(Command.PARAMETER_DEVICE, device(type, address, data));
		return command;
	}

	/** State request entries, four strings each: stateDevice, type, address, data. */
	static List<Map<String, String>> states(String... entries) {
		List<Map<String, String>> states = new ArrayList<>();
		// Entries are taken four at a time. A count that is not a multiple of four throws
		// ArrayIndexOutOfBoundsException on the last, partial entry. A null data value is stored
		// as a null map value.
		for (int i = 0; i < entries.length; i += 4) {
			Map<String, String> state = new HashMap<>();
			state.put("stateDevice", entries[i]);
			state.put("type", entries[i + 1]);
			state.put("address", entries[i + 2]);
			state.put("data", entries[i + 3]);
			states.add(state);
		}
		return states;
	}

	static String lastQuery(GatewayStandIn standIn) {
		List<standin.HttpStandIn.Request> requests = standIn.http().requests();
		// This throws if no request was recorded, because the index would be -1. Without a '?' in
		// the URI, indexOf gives -1 and the whole URI is returned, since -1 + 1 = 0.
		String uri = requests.get(requests.size() - 1).uri;
		return uri.substring(uri.indexOf('?') + 1);
	}

	private ExecuteCommandResultEvent send(String type, String address, String data, String function) {
		return gateway.sendCommand(command(type, address, data, function));
	}

	@Test
	public void sendsEachKindOfCommandAsItsUrl() {
		Command ir = command("CODE", "IR:01", null, "power");
		// An IR command needs its code set on the command. Without one it is refused with "ir
		// codes not exist", as refusesWhatItCannotSend shows.
		ir.setCode("0A0B");
		assertTrue(gateway.sendCommand(ir).success);
		assertEquals("code=0A0B&XC_FNC=Send2&ir=01&rf=00&XC_PASS=pw", lastQuery(standIn));
		// Each row holds type, address, data, function, and the expected query after "XC_FNC=".
		// The type is used as the assertion message, so a failure names its row.
		String[][] cases = {
				{ "FS20", "01.02.03", null, "onFor10s", "SendSC&type=FS20&data=0102033929" },
				{ "INT", "7", null, "26", "setVar&id=7&type=INT&value=26" },
				{ "KOPP", "12343003", null, "off", "SendSC&type=KOPP&data=123420CC0F03" },
				{ "HE", "01020304050011", null, "on", "SendSC&type=HE&data=01020304050411" },
				{ "HE", "01020304050011", null, "dimTo50", "SendSC&type=HE&data=010203440510AA" },
				{ "IA", "0A1B", null, "up", "SendSC&type=IA&data=0A1B0202" },
				{ "LEDS", "A1", null, "red", "SendSC&type=LS&data=A100F" },
				{ "HM", "ABCDEF", "dimmer", "onTo50", "SendSC&type=HM&data=ABCDEF000532" },
				{ "EO", "0011AABB", "F6_A", "on", "SendSC&type=EO&data=F6100011AABB05" },
				{ "CR", "12345678", null, "off", "SendSC&type=CR&data=22345678" },
				{ "RC", "12345", null, "allOn", "SendSC&type=RC&data=12345B" } };
		for (String[] c : cases) {
			assertTrue(c[0], send(c[0], c[1], c[2], c[3]).success);
			assertEquals("XC_FNC=" + c[4] + "&XC_PASS=pw", lastQuery(standIn));
		}
	}

	@Test
	public void refusesWhatItCannotSend() {
		// A command without a device parameter is refused by name before anything is sent.
		assertEquals("device is null", gateway.sendCommand(new Command("room.dev.on", false)).error);
		assertEquals("ir codes not exist", send("CODE", "IR:01", null, "power").error);
		assertFalse(send("MC", "ABCD", null, "on").success);
		// None of the three refused commands reached the server. The last check instead fails
		// because the server is stopped.
		assertTrue(standIn.http().requests().isEmpty());
		standIn.stop();
		assertFalse(send("FS20", "01.02.03", null, "on").success);
	}

	@Test
	public void commandsChangeTheStatesItReads() {
		send("FS20", "01.02.03", null, "on");
		// An ER command returns states in its own result without a separate read.
		assertEquals("moving up", send("ER", "0A;0B", null, "up").getStates().get("room.dev:state"));
		send("INT", "7", null, "26");
		// Registers a group with the handler for this gateway's address, port and password, before
		// the EVENT commands address "03".
		GatewayGroupHandlerFactory.getHandler(null).addGroup("127.0.0.1", gateway.port, "pw", "03", 0, "01", "02");
		send("EVENT", "03", null, "on");
		send("EVENT", "03", null, "toggle");
		send("IN", "05", null, "moveTo40");
		send("IN", "05", null, "up");
		// Eight state requests in one call. "r.gone" names an address no command touched and reads
		// "?".
		UpdateStatesResultEvent event = gateway.getStates(states("r.fs20", "FS20", "01.02.03", null,
				"r.blind:mode", "ER", "0A;0B", null, "r.blind:state", "ER", "0A;0B", null,
				"r.int", "INT", "7", null, "r.event", "EVENT", "03", null,
				"r.in", "IN", "05", null, "r.in:battery", "IN", "05", null, "r.gone", "FS20", "09.09.09", null));
		assertTrue(event.success);
		assertEquals(Arrays.asList("on", "auto", "moving up", "26", "off", "50", "ok", "?"),
				Arrays.asList(event.states.get("r.fs20"), event.states.get("r.blind:mode"), event.states.get("r.blind:state"),
						event.states.get("r.int"), event.states.get("r.event"), event.states.get("r.in"),
						event.states.get("r.in:battery"), event.states.get("r.gone")));

		// With a mismatched password the whole read fails, and the state is reported as an empty
		// string, not "?".
		gateway.password = "wrong";
		event = gateway.getStates(states("r.fs20", "FS20", "01.02.03", null));
		assertFalse(event.success);
		assertEquals("", event.states.get("r.fs20"));
	}

	@Test
	public void readsAllStatesPageByPage() {
		// Twenty FS20 devices, 01.02.01 to 01.02.20, are switched on so the server holds twenty
		// states.
		for (int i = 1; i <= 20; i++)
			send("FS20", String.format("01.02.%02d", i), null, "on");
		String all = gateway.getAllStates("127.0.0.1", gateway.port, null, "pw");
		assertEquals(20, gateway.countStatus(all));
		// The last request asked for start=10, count=10, so the twenty states came back in two
		// pages of ten.
		assertTrue(lastQuery(standIn).startsWith("XC_FNC=GetStates&start=10&count=10"));
	}

	@Test
	public void registersAndDeletesASensorAndAVariable() {
		Device window = device("SIAU", "123456", null);
		Device counter = device("INT", "8", null);
		// A third argument of true registers, false deletes. Deleting the same element a second
		// time returns false.
		assertTrue(gateway.registElement(window, null, true));
		// The initial value given at registration is what a later state read returns.
		assertTrue(gateway.registElement(counter, Map.of("value", "255"), true));
		assertEquals("255", gateway.getStates(states("r.counter", "INT", "8", null)).states.get("r.counter"));
		assertTrue(gateway.registElement(window, null, false));
		assertFalse(gateway.registElement(window, null, false));
		assertTrue(gateway.registElement(counter, null, false));
		assertFalse(gateway.registElement(counter, null, false));
	}
}
