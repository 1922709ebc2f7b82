/*
 * Drives AioServer over HTTP against a local server on a free port. The tests switch tasks with
 * commands and read their states back with getStates. Command and state-query builders are shared
 * from AIOGatewayTest. The local server is stopped after each test, and one test stops it early to
 * see a state poll fail.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways;

import static com.jalsavik.aiocore.device.ipdevice.gateways.AIOGatewayTest.command;
import static com.jalsavik.aiocore.device.ipdevice.gateways.AIOGatewayTest.states;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalsavik.aiocore.UpdateStatesResultEvent;
import com.jalsavik.aiocore.transmission.http.HttpClientFactoryImpl;

import org.junit.After;
import org.junit.Test;

import standin.AioServerStandIn;

public class AioServerTest {

	private final AioServerStandIn standIn;
	private final AioServer server;

	public AioServerTest() throws Exception {
		standIn = new AioServerStandIn("127.0.0.1", 0);
		server = AIOGatewayTest.gateway(new AioServer(new HttpClientFactoryImpl(), null), standIn.port());
	}

	@After
	public void stop() {
		standIn.stop();
	}

	@Test
	public void switchesTasksAndReadsThemBack() {
		assertTrue(server.sendCommand(command("ASD", "5", "garden", "on")).success);
		assertTrue(server.sendCommand(command("ASD", "6", "garden", "toggle")).success);
		assertTrue(server.sendCommand(command("ASD", "6", "garden", "toggle")).success);
		// Only ASD queries for a task that was switched come back. t.other has type X and t.none
		// names task 7, which was never set, so the map holds two entries. Task 6 was toggled
		// twice, so it ends false.
		UpdateStatesResultEvent event = server.getStates(states("t.five", "ASD", "5", "garden",
				"t.six", "ASD", "6", "garden", "t.other", "X", "5", "garden", "t.none", "ASD", "7", "garden"));
		assertTrue(event.success);
		assertEquals("true", event.states.get("t.five"));
		assertEquals("false", event.states.get("t.six"));
		assertEquals(2, event.states.size());
	}

	@Test
	public void failsOnMissingDataOrAnError() {
		// A null data field is reported with exactly this error text.
		assertEquals("device data is null", server.sendCommand(command("ASD", "5", null, "on")).error);
		assertFalse(server.sendCommand(command("ASD", "5", "garden", "explode")).success);
		// Once the server is gone, the poll reports failure.
		standIn.stop();
		assertFalse(server.getStates(states("t.five", "ASD", "5", "garden")).success);
	}
}
