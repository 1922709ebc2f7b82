/*
 * Checks the broadcast message parser against real UDP datagrams. A helper listens on loopback
 * port 1902, has the gateway functions push an event, and parses what arrives.
 */
package com.jalsavik.aiocore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Test;

import standin.AioGatewayFunctions;

public class AioGatewayBroadcastMessageParserTest {

	/** Receives what the gateway pushes to port 1902 and parses it. */
	private static AioGatewayBroadcastMessage pushed(String type, String data) throws Exception {
		try (DatagramSocket socket = new DatagramSocket(null)) {
			// Reuse lets each call rebind port 1902 right after the previous socket closes.
			socket.setReuseAddress(true);
			// Binding before the push keeps the datagram from being lost.
			socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 1902));
			// The test fails after two seconds instead of hanging when nothing arrives.
			socket.setSoTimeout(2000);
			AioGatewayFunctions.push(type, data);
			DatagramPacket packet = new DatagramPacket(new byte[128], 128);
			socket.receive(packet);
			return new AioGatewayBroadcastMessageParser(packet).getParsedEvent();
		}
	}

	@Test
	public void turnsAPushedEventIntoAMessage() throws Exception {
		AioGatewayBroadcastMessage window = pushed("SIAU", "ABCDEF20");
		assertEquals("SIAU", window.type);
		assertEquals("ABCDEF", window.sensorAddress);
		AioGatewayBroadcastMessage meter = pushed("AMIS", "0402:36099E");
		assertEquals("AMIS", meter.type);
		assertEquals("0402", meter.sensorAddress);
		// A space after the colon still yields the same address.
		assertEquals("0402", pushed("AMIS", "0402: 36099E").sensorAddress);
		// An unknown type parses to null.
		assertNull(pushed("XX", "0402"));
	}
}
