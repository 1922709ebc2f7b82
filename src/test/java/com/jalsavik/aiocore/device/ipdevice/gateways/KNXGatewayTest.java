package com.jalsavik.aiocore.device.ipdevice.gateways;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalsavik.aiocore.Command;
import com.jalsavik.aiocore.device.Device;
import com.jalsavik.aiocore.device.ipdevice.gateways.knx.knxnetip.client.KNXClientTunneling;

import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import standin.KnxInterfaceStandIn;

public class KNXGatewayTest {

	private final KnxInterfaceStandIn knx;
	private final KNXGateway gateway;

	public KNXGatewayTest() throws Exception {
		// Binds the fixed port 3671 and starts the receiver thread. Its stop() closes the socket
		// and joins that thread.
		knx = new KnxInterfaceStandIn("127.0.0.1");
		// as the device resolver builds it for type "knx"
		gateway = new KNXGateway(null);
		gateway.ipAddress = "127.0.0.1";
		gateway.type = "knx";
	}

	@After
	public void stop() throws Exception {
		knx.stop();
	}

	private boolean send(String type, String address, String function) {
		Device device = new Device();
		device.type = type;
		device.address = address;
		// Matches the gateway's type set below the constructor call, "knx".
		device.gateway = "knx";
		Command command = new Command("room.device." + function, false);
		command.putParameter(Command.PARAMETER_DEVICE, device);
		return gateway.sendCommand(command).success;
	}

	private String state(String type, String address) {
		Map<String, String> state = new HashMap<>();
		state.put("stateDevice", "room.device");
		state.put("type", type);
		state.put("address", address);
		// Returns the value under the single stateDevice key, "room.device". An empty type reads
		// "?".
		return gateway.getStates(Collections.singletonList(state)).states.get("room.device");
	}

	/** The first connect of a new gateway must not wait out the listener's receive timeout (10 s). */
	@Test(timeout = 8000)
	public void switchesAndTogglesFromTheReadState() {
		// Toggle acts on the state read back from the bus: on, then off, then on again.
		assertTrue(send("switch", "1/0/1", "on"));
		assertEquals("on", state("switch", "1/0/1"));
		assertTrue(send("switch", "1/0/1", "toggle"));
		assertEquals("off", state("switch", "1/0/1"));
		assertTrue(send("switch", "1/0/1", "toggle"));
		assertEquals("on", state("switch", "1/0/1"));
	}

	@Test
	public void dimsFromTheReadLevel() {
		// Levels read back after each step: onTo50 gives 50, up gives 60, toggleTo80 from 60 gives
		// 0 and from 0 gives 80, and a plain toggle from 80 gives 0.
		assertTrue(send("dimmer", "1/0/2", "onTo50"));
		assertEquals("50", state("dimmer", "1/0/2"));
		assertTrue(send("dimmer", "1/0/2", "up"));
		assertEquals("60", state("dimmer", "1/0/2"));
		assertTrue(send("dimmer", "1/0/2", "toggleTo80"));
		assertEquals("0", state("dimmer", "1/0/2"));
		assertTrue(send("dimmer", "1/0/2", "toggleTo80"));
		assertEquals("80", state("dimmer", "1/0/2"));
		assertTrue(send("dimmer", "1/0/2", "toggle"));
		assertEquals("0", state("dimmer", "1/0/2"));
	}

	@Test
	public void movesBlindsOnTheirOwnAddresses() {
		// Four group addresses separated by ';'. The position is written and read at 1/0/3,
		// moveDown writes "on" to 1/0/4, and up writes "off" to 1/0/5.
		String blind = "1/0/3;1/0/3;1/0/4;1/0/5";
		assertTrue(send("blind", blind, "moveTo40"));
		assertEquals("40", state("blind", blind));
		assertTrue(send("blind", blind, "moveDown"));
		assertEquals("on", state("EIS1", "1/0/4"));
		assertTrue(send("blind", blind, "up"));
		assertEquals("off", state("EIS1", "1/0/5"));
		assertEquals("40", state("EIS6", "1/0/3"));
	}

	/** The bus confirms before the interface's ack arrives: the confirmation still ends the wait for it. */
	@Test(timeout = 4000)
	public void takesAConfirmationThatComesBeforeTheAck() {
		// At 100 ms the ack comes after the 60 ms confirmation, so the gateway must accept the
		// confirmation first.
		knx.tunnellingAckDelay = 100;
		assertTrue(send("switch", "1/0/1", "on"));
	}

	/** The interface ends the tunnel: the client answers it and is free at once. */
	@Test(timeout = 5000)
	public void answersTheInterfaceEndingTheTunnel() throws Exception {
		// The client connects directly to port 3671 without the gateway. disconnectClient then
		// targets it as the last client that connected.
		KNXClientTunneling client = new KNXClientTunneling(null, 1, null, gateway);
		assertTrue(client.connect(InetAddress.getByName("127.0.0.1"), KnxInterfaceStandIn.PORT));
		knx.disconnectClient();
		// Waits up to one second for the client's disconnect response. The loop below ends only
		// when the client reports itself disconnected, and the 5000 ms timeout bounds it.
		assertTrue(knx.disconnectAnswered.await(1, TimeUnit.SECONDS));
		while (client.isConnected())
			Thread.sleep(10);
	}

	@Test
	public void refusesWhatItCannotSend() {
		// An empty type, a function the dimmer cannot parse and a null address each make the send
		// fail.
		assertFalse(send("", "1/0/1", "on"));
		assertFalse(send("dimmer", "1/0/2", "onToHalf"));
		assertEquals("?", state("", "1/0/1"));
		gateway.ipAddress = null;
		assertFalse(send("switch", "1/0/1", "on"));
	}
}
