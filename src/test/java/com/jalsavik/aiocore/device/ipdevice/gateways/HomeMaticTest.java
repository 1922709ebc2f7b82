/*
 * Tests a gateway that drives devices by POSTing scripts to /tclrega.exe. A command becomes a
 * script that looks up one datapoint and sets its state. A poll posts one script that collects
 * "stateDevice:data=value" lines, and the gateway converts each value according to the data kind.
 * A level set by a command is kept over an older polled value.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways;

import static com.jalsavik.aiocore.device.ipdevice.gateways.Gateways.at;
import static com.jalsavik.aiocore.device.ipdevice.gateways.Gateways.command;
import static com.jalsavik.aiocore.device.ipdevice.gateways.Gateways.states;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalsavik.aiocore.UpdateStatesResultEvent;
import com.jalsavik.aiocore.transmission.http.HttpClientFactoryImpl;

import org.junit.After;
import org.junit.Test;

import standin.HttpStandIn;

/** The script server listens on port 8181, which the gateway fixes. */
public class HomeMaticTest {

	private final HttpStandIn ccu;
	private final HomeMatic gateway;

	public HomeMaticTest() throws Exception {
		ccu = new HttpStandIn("127.0.0.1", 8181);
		gateway = at(new HomeMatic(new HttpClientFactoryImpl(), null), "hmgateway", 80);
		// A user is set so that requests carry Basic authorization.
		gateway.user = "admin";
	}

	@After
	public void stop() {
		ccu.stop();
	}

	@Test
	public void postsTheScriptThatSwitchesTheDatapoint() {
		ccu.reply("/tclrega.exe", 200, "<xml><o></o></xml>");
		assertTrue(gateway.sendCommand(command("living.lamp.on", "HM", "ABC123:1", "blswitch")).success);
		// The "w:" prefix selects the wired interface, and the blind kind targets LEVEL, with off
		// sent as 0.
		assertTrue(gateway.sendCommand(command("living.blind.off", "HM", "w:XYZ:2", "blind")).success);
		HttpStandIn.Request on = ccu.requests().get(0);
		assertEquals("POST", on.method);
		assertEquals("/tclrega.exe", on.uri);
		// An address without a prefix and the blswitch kind address the STATE datapoint on the RF
		// interface, with on sent as 1.
		assertEquals("var o;o=dom.GetObject(\"BidCos-RF.ABC123:1.STATE\");if(o!=null){o.State(1);}\no=\"\";", on.bodyText());
		assertTrue(on.header("Authorization").startsWith("Basic "));
		assertTrue(ccu.requests().get(1).bodyText().contains("o=dom.GetObject(\"BidCos-Wired.XYZ:2.LEVEL\");if(o!=null){o.State(0);}"));
	}

	@Test
	public void readsTheStatesAndKeepsACommandsLevelOverAnOlderPoll() {
		ccu.reply("/tclrega.exe", 200, "<xml><states>living.lamp:blswitch=1\nliving.dimmer:flswitch=0.5\n"
				+ "living.window:window=2\n</states></xml>");
		UpdateStatesResultEvent event = gateway.getStates(states("living.lamp", "HM", "ABC:1", "blswitch",
				"living.dimmer", "HM", "DEF:1", "flswitch", "living.window", "HM", "GHI:1", "window",
				"living.fan", "HM", "JKL:1", "blswitch"));
		assertTrue(event.success);
		// Values are converted by kind: 1 becomes on for a switch, 0.5 becomes 50 for a dimmer,
		// and 2 becomes open for a window. A device missing from the reply gets "?".
		assertEquals("on", event.states.get("living.lamp"));
		assertEquals("50", event.states.get("living.dimmer"));
		assertEquals("open", event.states.get("living.window"));
		assertEquals("?", event.states.get("living.fan"));
		String script = ccu.requests().get(0).bodyText();
		// Each queried device adds its own fragment, which tags its line with stateDevice:data
		// before reading the datapoint.
		assertTrue(script.contains("states=states#\"living.dimmer:flswitch=\";o=dom.GetObject(\"BidCos-RF.DEF:1.LEVEL\");"));

		// "up" steps the known level by 10 %, and that level outlasts the next poll
		assertTrue(gateway.sendCommand(command("living.dimmer.up", "HM", "DEF:1", "flswitch")).success);
		// Stepping up from the polled 0.5 sends 0.6. The reply still says 0.5, yet the next poll
		// returns 60.
		assertTrue(ccu.requests().get(1).bodyText().contains("o.State(0.6)"));
		assertEquals("60", gateway.getStates(states("living.dimmer", "HM", "DEF:1", "flswitch")).states.get("living.dimmer"));
	}

	@Test
	public void failsWhenTheScriptServerDoesNotAnswer() {
		// With the server down, the send fails. The poll reports failure but still fills "?" for
		// each queried device.
		ccu.stop();
		assertFalse(gateway.sendCommand(command("living.lamp.on", "HM", "ABC123:1", "blswitch")).success);
		UpdateStatesResultEvent event = gateway.getStates(states("living.lamp", "HM", "ABC:1", "blswitch"));
		assertFalse(event.success);
		assertEquals("?", event.states.get("living.lamp"));
	}
}
