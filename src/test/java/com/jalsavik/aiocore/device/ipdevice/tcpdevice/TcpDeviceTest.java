/*
 * Checks how TcpDevice and its subclasses turn a key code into bytes on a TCP socket. The tcp type
 * chosen in the device info decides this: plain text, binary or the ISCP frame. One local socket
 * server records every chunk it receives. Each chunk index counts across every device used in one
 * test, in the order the sends happen.
 */
package com.jalsavik.aiocore.device.ipdevice.tcpdevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalsavik.aiocore.Command;
import com.jalsavik.aiocore.device.DeviceInfo;
import com.jalsavik.aiocore.transmission.tcp.TcpClientFactoryImpl;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

import standin.SocketStandIn;

public class TcpDeviceTest {

	private static final Command ON = new Command("living.amp.on", false);
	private static final TcpClientFactoryImpl TCP = new TcpClientFactoryImpl();

	private SocketStandIn standIn;

	/**
	 * Points a device at the shared socket server with a one-key table, so the command
	 * living.amp.on looks up the function on. Every received chunk is answered with OK. The code
	 * is stored as given, so the device alone decides how it is encoded.
	 */
	private <T extends TcpDevice> T device(T device, String tcpType, String code) throws Exception {
		if (standIn == null)
			standIn = SocketStandIn.tcp("127.0.0.1", 0, chunk -> "OK".getBytes());
		DeviceInfo info = new DeviceInfo();
		info.tcpType = tcpType;
		info.putKey("on", code);
		device.setDeviceInfo(info);
		device.ipAddress = "127.0.0.1";
		device.port = String.valueOf(standIn.port());
		return device;
	}

	@After
	public void stop() throws Exception {
		standIn.stop();
	}

	@Test
	public void sendsTheCodeAsItsTcpTypeSays() throws Exception {
		// Both textnl here and text on the Marantz below arrive as the code followed by a carriage
		// return.
		assertTrue(device(new TcpDevice(TCP, null), "textnl", "PWON").sendCommand(ON).success);
		assertEquals("PWON\r", new String(standIn.chunk(0)));
		// With the binary type, each pair of hex digits becomes one byte, and case does not
		// matter: 0a0B gives 10 and 11.
		assertTrue(device(new LGAV(TCP, null), "binary", "0a0B").sendCommand(ON).success);
		assertArrayEquals(new byte[] { 10, 11 }, standIn.chunk(1));
		assertTrue(device(new Marantz(TCP, null), "text", "MVUP").sendCommand(ON).success);
		assertEquals("MVUP\r", new String(standIn.chunk(2)));
	}

	@Test
	public void framesTheCodeForAReceiver() throws Exception {
		assertTrue(device(new Onkyo(TCP, null), "onkyo", "MVLQSTN").sendCommand(ON).success);
		// Reads the frame as big-endian, the default for ByteBuffer. After the four letters ISCP
		// come a header length of 16 and a data length of 10. That data length matches
		// !1MVLQSTN\r: the 2-character prefix, 7 code characters and the carriage return.
		ByteBuffer packet = ByteBuffer.wrap(standIn.chunk(0));
		assertEquals("ISCP", new String(Arrays.copyOf(packet.array(), 4)));
		assertEquals(16, packet.getInt(4));
		assertEquals(10, packet.getInt(8));
		assertEquals("!1MVLQSTN\r", new String(packet.array(), 16, 10));
		assertTrue(device(new Windows7MCE(TCP, null), "onkyo", "PWR01").sendCommand(ON).success);
		// The same frame written out as one string. The header length is 16 (octal \020), and the
		// data length is 8, which is the length of !1PWR01\r.
		assertEquals("ISCP\0\0\0\020\0\0\0\010\001\0\0\0!1PWR01\r", new String(standIn.chunk(1)));
	}

	@Test
	public void readsTheGreetingBeforeSending() throws Exception {
		Velodyne velodyne = device(new Velodyne(TCP, null), "binary", "ff01");
		// No greeting has been set on the server yet, so Velodyne's first send fails. Only after
		// greeting() does a send succeed.
		assertFalse(velodyne.sendCommand(ON).success);
		standIn.greeting("HELLO".getBytes());
		assertTrue(velodyne.sendCommand(ON).success);
		// Bytes are signed in Java, so the hex ff reads back as -1.
		assertArrayEquals(new byte[] { -1, 1 }, standIn.chunk(0));
	}

	@Test
	public void registersTheRemoteBeforeTheKey() throws Exception {
		// The tcp type is null here, so the result depends on SamsungDevice2 itself. Two chunks
		// are sent: a registration that names the remote, then the key.
		SamsungDevice2 tv = device(new SamsungDevice2(TCP, null, "UE46C6700", "00-11-22-33-44-55"), null, "KEY_MUTE");
		assertTrue(tv.sendCommand(ON).success);
		String registration = new String(standIn.chunk(0));
		assertTrue(registration.contains("iphone.iapp.samsung"));
		assertTrue(registration.contains("MTI3LjAuMC4x"));
		assertTrue(new String(standIn.chunk(1)).endsWith("S0VZX01VVEU="));
	}

	@Test
	public void failsWithoutCodeOrReply() throws Exception {
		TcpDevice device = device(new TcpDevice(TCP, null), "text", "PWON");
		// The function off has no code, and the error text is checked exactly.
		assertEquals("body is null", device.sendCommand(new Command("living.amp.off", false)).error);
		standIn.stop();
		// A handler that returns null sends nothing back, and the test expects the send to fail
		// without a reply. The device is pointed at the new server's port first.
		standIn = SocketStandIn.tcp("127.0.0.1", 0, chunk -> null);
		device.port = String.valueOf(standIn.port());
		assertFalse(device.sendCommand(ON).success);
	}
}
