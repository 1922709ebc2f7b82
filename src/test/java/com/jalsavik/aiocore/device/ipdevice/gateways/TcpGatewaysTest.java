/*
 * Drives three TCP gateways, each against a local TCP server that turns received text into a reply
 * through an answer function. start() opens that server on a free port and keeps it in device,
 * which the @After method stops, so every test must call start before using the device. iTach and
 * hControl model a protocol in a few lines, and the tests check both the recorded requests and the
 * success flags, including after the server stops.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways;

import static com.jalsavik.aiocore.device.ipdevice.gateways.Gateways.at;
import static com.jalsavik.aiocore.device.ipdevice.gateways.Gateways.code;
import static com.jalsavik.aiocore.device.ipdevice.gateways.Gateways.command;
import static com.jalsavik.aiocore.device.ipdevice.gateways.Gateways.states;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalsavik.aiocore.UpdateStatesResultEvent;
import com.jalsavik.aiocore.transmission.tcp.TcpClientFactoryImpl;

import java.util.Arrays;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

import standin.TcpStandIn;

/** The gateways that talk over TCP: each against a stand-in that answers its protocol. */
public class TcpGatewaysTest {

	/**
	 * A single client factory, shared by the gateways of one test instance.
	 */
	private final TcpClientFactoryImpl tcp = new TcpClientFactoryImpl();
	private TcpStandIn device;

	@After
	public void stop() throws Exception {
		device.stop();
	}

	private int start(Function<String, String> answer) throws Exception {
		device = new TcpStandIn("127.0.0.1", 0, answer);
		return device.port();
	}

	/** Switches a connector to IR and sends codes; a busy or unknown request gets an error. */
	private static String iTach(String line) {
		// Gives no reply until the line ends with \r\n.
		if (!line.endsWith("\r\n"))
			return null;
		// The fields are command, connector (such as 1:2) and id.
		String[] parts = line.trim().split(",");
		if (parts[0].equals("set_IR"))
			return "IR," + parts[1] + "," + parts[2] + "\r";
		if (parts[0].equals("sendir"))
			return (parts[2].equals("9") ? "busyIR," : "completeir,") + parts[1] + "," + parts[2] + "\r";
		// Any other command, such as getversion, gets ERR_<command>,001.
		return "ERR_" + parts[0] + ",001\r";
	}

	@Test
	public void iTachSelectsTheConnectorThenSendsTheCode() throws Exception {
		iTach gateway = at(new iTach(tcp, null), "itach", start(TcpGatewaysTest::iTach));
		assertTrue(gateway.sendCommand(code("living.tv.power", "sendir,1:2,7,38000,1,1,96,24")).success);
		// Before sending, the connector taken from the code's second field is switched to IR.
		assertEquals(Arrays.asList("set_IR,1:2,IR\r\n", "sendir,1:2,7,38000,1,1,96,24\r\n"), device.requests());
		assertFalse(gateway.sendCommand(code("living.tv.power", "sendir,1:1,9,38000,1,1,96,24")).success);
		assertFalse(gateway.sendCommand(code("living.tv.power", "getversion")).success);
		assertEquals("set_IR,1:1,IR\r\n", device.requests().get(4));
	}

	@Test
	public void irTransSendsTheCodeAsHex() throws Exception {
		// The reply is sent only after "Asndhex H" appears in the received text.
		IRTrans gateway = at(new IRTrans(tcp, null), "irtrans", start(text -> text.contains("Asndhex H")
				? "**00018 RESULT OK\n" : null));
		assertTrue(gateway.sendCommand(code("living.tv.power", "0A1B")).success);
		// The gateway first sends ASCI, then Asndhex H followed by the code.
		assertEquals("ASCIAsndhex H0A1B", String.join("", device.requests()));
		// A command built without a code fails.
		assertFalse(gateway.sendCommand(command("living.tv.power", "CODE", "", "tv")).success);
		device.stop();
		// Once the server is stopped, sending the same code fails.
		assertFalse(gateway.sendCommand(code("living.tv.power", "0A1B")).success);
	}

	/** Runs commands ("device.function") and reports the last function run on each device. */
	private static String hControl(String request) {
		// Gives no reply until the closing tag has arrived.
		if (!request.contains("</mctrlmessage>"))
			return null;
		// The header "MCM:PLUGIN\nXML\n" takes 15 characters, then come 8 length digits (index 15
		// to 22) and a newline at 23, so the body starts at 24.
		String body = request.substring(24);
		// A wrong header, or a length that does not match the body, is answered NOK with length
		// 00000000.
		if (!request.startsWith("MCM:PLUGIN\nXML\n") || body.length() != Integer.parseInt(request.substring(15, 23)))
			return "NOK\n00000000\n";
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\n<mctrlmessage><response>");
		Matcher param = Pattern.compile("<param name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(body);
		while (param.find()) {
			// An ExecuteCommand answers status ok for each param. Other requests answer each param
			// by its name, "on" for lamp1 and "off" otherwise.
			if (body.contains("<request name=\"ExecuteCommand\" module=\"hcontrol\">"))
				xml.append("<return name=\"status\" value=\"ok\"/>");
			else
				xml.append(String.format("<return name=\"%s\" value=\"%s\"/>", param.group(1),
						param.group(2).equals("lamp1") ? "on" : "off"));
		}
		xml.append("</response></mctrlmessage>");
		// The reply is OK, the XML length as 8 zero-padded digits, then the XML.
		return String.format("OK\n%08d\n%s", xml.length(), xml);
	}

	@Test
	public void hControlExecutesCommandsAndReadsStates() throws Exception {
		HControl gateway = at(new HControl(tcp, null), "mcontrol", start(TcpGatewaysTest::hControl));
		assertTrue(gateway.sendCommand(command("living.lamp.on", "MC", "1", "lamp1")).success);
		assertTrue(device.requests().get(0).contains("<param name=\"command\" value=\"lamp1.on\" />"));

		UpdateStatesResultEvent event = gateway.getStates(states("living.lamp", "MC", "1", "lamp1",
				"living.fan", "MC", "2", "fan"));
		assertTrue(event.success);
		assertEquals("on", event.states.get("living.lamp"));
		assertEquals("off", event.states.get("living.fan"));
		assertTrue(device.requests().get(1).contains("<request name=\"GetStates\" module=\"hcontrol\">"));

		device.stop();
		// The port field is pointed at a new server that always answers NOK. Commands then fail,
		// and state reads fail with "?".
		gateway.port = String.valueOf(start(request -> "NOK\n00000000\n</mctrlmessage>"));
		assertFalse(gateway.sendCommand(command("living.lamp.on", "MC", "1", "lamp1")).success);
		event = gateway.getStates(states("living.lamp", "MC", "1", "lamp1"));
		assertFalse(event.success);
		assertEquals("?", event.states.get("living.lamp"));
	}
}
