/*
 * Checks that UdpDevice sends a code as one datagram to a local UDP server. It also checks that a
 * port which is not a number makes the send fail.
 */
package com.jalsavik.aiocore.device.ipdevice.udpdevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalsavik.aiocore.Command;
import com.jalsavik.aiocore.device.DeviceInfo;
import com.jalsavik.aiocore.transmission.udp.UdpClientFactoryImpl;

import org.junit.Test;

import standin.SocketStandIn;

public class UdpDeviceTest {

	@Test
	public void sendsTheCodeAsOneDatagram() throws Exception {
		SocketStandIn standIn = SocketStandIn.udp("127.0.0.1", 0);
		try {
			UdpDevice device = new UdpDevice(new UdpClientFactoryImpl(), null);
			DeviceInfo info = new DeviceInfo();
			info.udpType = "textnl";
			info.putKey("on", "LIGHT ON");
			device.setDeviceInfo(info);
			device.ipAddress = "127.0.0.1";
			device.port = String.valueOf(standIn.port());
			assertTrue(device.sendCommand(new Command("living.light.on", false)).success);
			// Over UDP, the textnl type ends the code with a line feed, not the carriage return
			// seen in the TCP tests.
			assertEquals("LIGHT ON\n", new String(standIn.chunk(0)));
			// The address and key are unchanged. Only the unparseable port makes this send fail.
			device.port = "none";
			assertFalse(device.sendCommand(new Command("living.light.on", false)).success);
		} finally {
			standIn.stop();
		}
	}
}
