/*
 * Tests HYGateway's board commands over HTTP against a local GatewayStandIn. Each command becomes
 * one XC_FNC query, and a state poll reads the board back with a single GetStates query. Builders
 * and lastQuery come from AIOGatewayTest. send always uses address "1" and no data.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways;

import static com.jalsavik.aiocore.device.ipdevice.gateways.AIOGatewayTest.command;
import static com.jalsavik.aiocore.device.ipdevice.gateways.AIOGatewayTest.lastQuery;
import static com.jalsavik.aiocore.device.ipdevice.gateways.AIOGatewayTest.states;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalsavik.aiocore.UpdateStatesResultEvent;
import com.jalsavik.aiocore.transmission.http.HttpClientFactoryImpl;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

import standin.GatewayStandIn;

public class HYGatewayTest {

	private final GatewayStandIn standIn;
	private final HYGateway gateway;

	public HYGatewayTest() throws Exception {
		standIn = new GatewayStandIn("127.0.0.1", 0);
		gateway = AIOGatewayTest.gateway(new HYGateway(new HttpClientFactoryImpl(), null), standIn.http().port());
	}

	@After
	public void stop() {
		standIn.stop();
	}

	private boolean send(String type, String function) {
		return gateway.sendCommand(command(type, "1", null, function)).success;
	}

	@Test
	public void boardCommandsShowInTheBoardsStates() {
		assertTrue(send("HY", "boardOn"));
		assertTrue(send("HY", "budget40"));
		assertTrue(send("HY", "runOn2"));
		assertTrue(send("HY", "setDayOnMo2"));
		// Only the last query is checked: setDayOnMo2 names board 1, run 2 and day 01, with the
		// value on.
		assertEquals("XC_FNC=SetHYDay&board=1&run=2&day=01&value=on", lastQuery(standIn));
		UpdateStatesResultEvent event = gateway.getStates(states("g.hy.board", "HY", "1", null,
				"g.hy.budget", "HY", "1", null, "g.hy.run:2", "HY", "1", null, "g.hy.rain", "HY", "1", null, "g.hy", "HY", "1", null));
		assertTrue(event.success);
		assertEquals("XC_FNC=GetStates&board=01&start=00&count=10", lastQuery(standIn));
		// Run 2 is on after runOn2, rain was never set and reads off, and the bare key with no
		// sub-state gets "?".
		assertEquals(Arrays.asList("on", "40", "on", "off", "?"), Arrays.asList(event.states.get("g.hy.board"),
				event.states.get("g.hy.budget"), event.states.get("g.hy.run:2"), event.states.get("g.hy.rain"), event.states.get("g.hy")));
	}

	@Test
	public void refusesOtherDevicesAndUnknownCommands() {
		// A non-HY type and an unknown function both fail before any HTTP request reaches the
		// server.
		assertFalse(send("FS20", "on"));
		assertFalse(send("HY", "boardMaybe"));
		assertTrue(standIn.http().requests().isEmpty());
	}
}
