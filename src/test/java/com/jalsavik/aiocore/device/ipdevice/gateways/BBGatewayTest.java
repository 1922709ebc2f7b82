/*
 * Tests BBGateway, which talks UDP: a command becomes write datagrams, and a state poll is a
 * broadcast asking every device to answer. A local UDP responder on a free port records each
 * datagram. Through answer it keeps the switches map, so a later poll can reply with what earlier
 * writes set. The broadcast.address system property points at localhost for each test and is set
 * back in stop.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways;

import static com.jalsavik.aiocore.device.ipdevice.gateways.Gateways.at;
import static com.jalsavik.aiocore.device.ipdevice.gateways.Gateways.command;
import static com.jalsavik.aiocore.device.ipdevice.gateways.Gateways.states;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalsavik.aiocore.UpdateStatesResultEvent;
import com.jalsavik.aiocore.transmission.udp.UdpClientFactoryImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Test;

import standin.UdpStandIn;

public class BBGatewayTest {

	/** Switch states by "address:S<data>", as the devices report them. */
	private final Map<String, String> switches = new ConcurrentHashMap<>();
	private final UdpStandIn bus;
	private final BBGateway gateway;
	/**
	 * setProperty returns the previous value, which is kept here for stop to put back.
	 */
	private final String broadcast = System.setProperty("broadcast.address", "127.0.0.1");

	public BBGatewayTest() throws Exception {
		bus = new UdpStandIn("127.0.0.1", 0, this::answer);
		gateway = at(new BBGateway(new UdpClientFactoryImpl(), Gateways.LOGGERS), "b+b", bus.port());
	}

	/**
	 * A poll request gets one R-line per recorded switch, then the end marker. Any other datagram
	 * is split on ':' and '=' after its first character. For example, "W12:1=ON" stores "12:S1"
	 * with "ON", while press and release writes on channel P store nothing.
	 */
	private List<String> answer(String datagram) {
		if (datagram.equals("C:getStates")) {
			List<String> replies = new ArrayList<>();
			switches.forEach((device, state) -> replies.add("R" + device + ";" + state + "\r\n"));
			replies.add("S:getStatesEnd");
			return replies;
		}
		String[] write = datagram.substring(1).split("[:=]");
		if (write.length == 3 && !write[1].equals("P"))
			switches.put(write[0] + ":S" + write[1], write[2]);
		return Collections.emptyList();
	}

	@After
	public void stop() {
		bus.stop();
		System.setProperty("broadcast.address", broadcast);
	}

	@Test
	public void sendsSwitchingAndPressReleaseDatagrams() throws Exception {
		assertTrue(gateway.sendCommand(command("living.lamp.on", "BB", "12", "1")).success);
		assertTrue(gateway.sendCommand(command("living.dimmer.dimUp", "BB", "13", "2")).success);
		assertTrue(gateway.sendCommand(command("living.dimmer.holdOff", "BB", "13", "2")).success);
		// A UDP send returns before the responder has read the datagram, so the test waits before
		// checking what arrived.
		Thread.sleep(200);
		// Switching writes ON to 12:1. The two dimmer commands write to channel P instead and
		// together produce three datagrams.
		assertEquals(Arrays.asList("W12:1=ON", "W13:P=2I", "W13:P=0", "W13:P=2O"), bus.received());
		// Empty data gives no channel to write, so the command fails.
		assertFalse(gateway.sendCommand(command("living.lamp.on", "BB", "12", "")).success);
	}

	@Test
	public void collectsTheStatesAnsweredToTheBroadcast() throws Exception {
		gateway.sendCommand(command("living.lamp.on", "BB", "12", "1"));
		gateway.sendCommand(command("living.socket.off", "BB", "14", "4"));
		Thread.sleep(200);
		UpdateStatesResultEvent event = gateway.getStates(states("living.lamp", "BB", "12", "1",
				"living.socket", "BB", "14", "4", "living.fan", "BB", "15", "1"));
		assertTrue(event.success);
		// The two earlier writes arrive first, so the poll request is the third datagram.
		assertEquals("C:getStates", bus.received().get(2));
		assertEquals("ON", event.states.get("living.lamp"));
		assertEquals("OFF", event.states.get("living.socket"));
		// No write ever reached address 15, so nothing answers for it and the key is absent rather
		// than "?".
		assertFalse(event.states.containsKey("living.fan"));
	}
}
