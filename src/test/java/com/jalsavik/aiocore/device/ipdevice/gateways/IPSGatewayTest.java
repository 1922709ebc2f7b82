/*
 * Drives the SOAP gateway against a local HTTP server that serves two endpoints: the script
 * engine, which always answers with an empty ExecuteScriptResponse, and the variable manager,
 * whose reply variables() builds from the ids found in each request. The constructor builds a
 * fresh server and gateway for every test, and the @After method stops the server. Commands are
 * checked through the recorded requests (SOAPAction header, ScriptID, DoWait). State reads are
 * checked through the values getStates returns.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways;

import static com.jalsavik.aiocore.device.ipdevice.gateways.Gateways.at;
import static com.jalsavik.aiocore.device.ipdevice.gateways.Gateways.command;
import static com.jalsavik.aiocore.device.ipdevice.gateways.Gateways.states;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalsavik.aiocore.UpdateStatesResultEvent;
import com.jalsavik.aiocore.transmission.soap.SoapClientFactoryImpl;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

import standin.HttpStandIn;

public class IPSGatewayTest {

	/**
	 * Format string with a single %s for the Body content, filled both by the fixed script reply
	 * and by variables().
	 */
	private static final String ENVELOPE = "<?xml version=\"1.0\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV="
			+ "\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body>%s</SOAP-ENV:Body></SOAP-ENV:Envelope>";

	/** Variable values by id: type and value. */
	private static final Map<String, String[]> VARIABLES = Map.of("12345", new String[] { "Integer", "21" },
			"23456", new String[] { "Boolean", "true" });

	private final HttpStandIn server;
	private final IPSGateway gateway;

	public IPSGatewayTest() throws Exception {
		// Port 0 lets the server take a free port, which server.port() reports when the gateway is
		// configured.
		server = new HttpStandIn("127.0.0.1", 0);
		server.reply("/soap/IIPSScriptEngine", 200, String.format(ENVELOPE,
				"<NS1:ExecuteScriptResponse xmlns:NS1=\"urn:UIPSTypes-IIPSScriptEngine\"/>"));
		// A route computes its reply per request, so the answer holds exactly the ids the gateway
		// asked for.
		server.route("/soap/IIPSVariableManager", request -> new HttpStandIn.Reply(200, variables(request.bodyText())));
		gateway = at(new IPSGateway(new SoapClientFactoryImpl(), null), "ips", server.port());
	}

	/** The GetVariables answer: the variables, then their values, each referred to by href. */
	private static String variables(String request) {
		StringBuilder items = new StringBuilder();
		StringBuilder body = new StringBuilder();
		// Captures the digits of each unsignedShort item, in request order.
		Matcher id = Pattern.compile("<item xsi:type=\"xs:unsignedShort\">(\\d+)</item>").matcher(request);
		// n moves in steps of two because each variable takes two ids: its TIPSVariable at n and
		// its VariableValue at n + 1, so the first id gets #1 and #2 and the second gets #3 and
		// #4.
		for (int n = 1; id.find(); n += 2) {
			String[] value = VARIABLES.get(id.group(1));
			items.append(String.format("<item href=\"#%d\"/>", n));
			// The type names both the ValueType and the value element, so Integer 21 becomes
			// <ValueType>vtInteger</ValueType><ValueInteger>21</ValueInteger>.
			body.append(String.format("<NS2:TIPSVariable id=\"%d\"><VariableID>%s</VariableID><VariableValue href=\"#%d\"/>"
					+ "</NS2:TIPSVariable><NS2:VariableValue id=\"%d\"><ValueType>vt%s</ValueType><Value%s>%s</Value%s>"
					+ "</NS2:VariableValue>", n, id.group(1), n + 1, n + 1, value[0], value[0], value[1], value[0]));
		}
		// The referenced elements follow the response element inside Body, so the gateway has to
		// resolve each href to read a value.
		return String.format(ENVELOPE, "<NS1:GetVariablesResponse xmlns:NS1=\"urn:UIPSTypes-IIPSVariableManager\">"
				+ "<return>" + items + "</return></NS1:GetVariablesResponse>" + body);
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void executesTheScript() {
		// The asserted bodies show the letter after "scene." choosing DoWait: N sends false and W
		// sends true.
		assertTrue(gateway.sendCommand(command("living.scene.N4711", "IPS", "", "")).success);
		assertTrue(gateway.sendCommand(command("living.scene.W4712", "IPS", "", "")).success);
		HttpStandIn.Request request = server.requests().get(0);
		assertEquals("\"urn:UIPSTypes-IIPSScriptEngine#ExecuteScript\"", request.header("SOAPAction"));
		assertTrue(request.bodyText().contains("<ScriptID xsi:type=\"xs:unsignedShort\">4711</ScriptID>"
				+ "<DoWait xsi:type=\"xs:boolean\">false</DoWait>"));
		assertTrue(server.requests().get(1).bodyText().contains(">4712</ScriptID><DoWait xsi:type=\"xs:boolean\">true<"));

		// Replacing the script reply with a Fault makes the same command that succeeded above
		// report failure.
		server.reply("/soap/IIPSScriptEngine", 200, String.format(ENVELOPE, "<SOAP-ENV:Fault/>"));
		assertFalse(gateway.sendCommand(command("living.scene.N4711", "IPS", "", "")).success);
	}

	@Test
	public void readsTheVariablesOfPlainAndEncodedNames() {
		// The second name is the Base64 of "window:23456". The result stays keyed by the encoded
		// form, while the request carries id 23456.
		String encoded = Base64.getEncoder().encodeToString("window:23456".getBytes(StandardCharsets.UTF_8));
		UpdateStatesResultEvent event = gateway.getStates(states("temp:12345", "IPS", "", "", encoded, "IPS", "", ""));
		assertTrue(event.success);
		assertEquals("21", event.states.get("temp:12345"));
		assertEquals("true", event.states.get(encoded));
		HttpStandIn.Request request = server.requests().get(0);
		assertEquals("/soap/IIPSVariableManager", request.uri);
		assertTrue(request.bodyText().contains("<item xsi:type=\"xs:unsignedShort\">23456</item>"));
	}
}
