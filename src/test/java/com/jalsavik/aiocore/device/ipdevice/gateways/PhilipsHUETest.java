/*
 * Drives the light gateway against a local HTTP server that acts as a bridge for user
 * aioRemoteUser and light 3. A GET of the light returns its state, and a PUT to its state returns
 * success. put() sends one command and returns the body of the last PUT. The tests cover the JSON
 * written for each function, the brightness read for each light, and an error reply that marks an
 * auth error.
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

import java.util.List;

import org.junit.After;
import org.junit.Test;

import standin.HttpStandIn;

public class PhilipsHUETest {

	private static final String LIGHT = "/api/aioRemoteUser/lights/3";

	private final HttpStandIn bridge;
	private final PhilipsHUE gateway;

	public PhilipsHUETest() throws Exception {
		bridge = new HttpStandIn("127.0.0.1", 0);
		// On at brightness 200, so the first toggle below switches the light off.
		bridge.reply(LIGHT, 200, "{\"state\":{\"on\":true,\"bri\":200}}");
		bridge.reply(LIGHT + "/state", 200, "[{\"success\":{}}]");
		gateway = at(new PhilipsHUE(new HttpClientFactoryImpl(), null, null), "hue", bridge.port());
	}

	@After
	public void stop() {
		bridge.stop();
	}

	private String put(String function) {
		// Counts earlier requests so that requests.get(before) is the first request this command
		// sent.
		int before = bridge.requests().size();
		assertTrue(gateway.sendCommand(command("living.lamp." + function, "HUE", "3", null)).success);
		List<HttpStandIn.Request> requests = bridge.requests();
		HttpStandIn.Request put = requests.get(requests.size() - 1);
		assertEquals("PUT", put.method);
		assertEquals(LIGHT + "/state", put.uri);
		// Toggle and six-character colour functions such as 00FF00 read the light with a GET
		// before they write.
		if (function.equals("toggle") || function.length() == 6)
			assertEquals("GET", requests.get(before).method);
		return put.bodyText();
	}

	@Test
	public void putsTheNewStateOfTheLight() {
		assertEquals("{\"on\": false}", put("off"));
		assertEquals("{\"on\": false}", put("toggle"));
		assertEquals("{\"hue\": 21844, \"sat\": 254, \"on\": true}", put("00FF00"));
		// Half of the full brightness 254 gives bri 127.
		assertEquals("{\"on\": true, \"bri\": 127}", put("dimTo50%"));
		assertEquals("{\"on\": false, \"bri\": 0}", put("0"));
		// With the light reported off at brightness 0, a toggle switches it on and sets bri 10.
		bridge.reply(LIGHT, 200, "{\"state\":{\"on\":false,\"bri\":0}}");
		assertEquals("{\"bri\": 10, \"on\": true}", put("toggle"));
	}

	@Test
	public void readsTheBrightnessOfEachLight() {
		// The whole user resource comes back from one GET. Light 3 at bri 254 reads "100", light
		// 4, which is off, reads "0", and light 9, which is absent, reads "?".
		bridge.reply("/api/aioRemoteUser", 200, "{\"lights\":{\"3\":{\"state\":{\"on\":true,\"bri\":254}},"
				+ "\"4\":{\"state\":{\"on\":false,\"bri\":127}}}}");
		UpdateStatesResultEvent event = gateway.getStates(states("lamp", "HUE", "3", "", "spot", "HUE", "4", "",
				"lamp:bri", "HUE", "3", "", "gone", "HUE", "9", ""));
		assertTrue(event.success);
		assertEquals("100", event.states.get("lamp"));
		assertEquals("0", event.states.get("spot"));
		assertEquals("100", event.states.get("lamp:bri"));
		assertEquals("?", event.states.get("gone"));
	}

	@Test
	public void reportsAnUnauthorizedUser() {
		bridge.reply(LIGHT, 200, "[{\"error\":{\"type\":1,\"description\":\"unauthorized user\"}}]");
		assertFalse(gateway.sendCommand(command("living.lamp.on", "HUE", "3", null)).success);
		assertTrue(gateway.isAuthError());
		// Only the GET was recorded; the error reply stops the command before any PUT.
		assertEquals(1, bridge.requests().size());
	}
}
