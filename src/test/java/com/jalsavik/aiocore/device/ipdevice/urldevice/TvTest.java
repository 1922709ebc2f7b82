/*
 * Checks TV and player classes that reach their targets over several transports. LGTV pairs over
 * HTTP and then sends keys over HTTP or UDP. The Philips classes send remote keys in binary TCP
 * packets and switch sources over HTTP. SonyBD and PanasonicTV send SOAP keys and text. Several
 * servers listen on fixed local ports, so those tests do not depend on tv.port.
 */
package com.jalsavik.aiocore.device.ipdevice.urldevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalsavik.aiocore.Command;
import com.jalsavik.aiocore.device.DeviceInfo;
import com.jalsavik.aiocore.device.ipdevice.IPDevice;
import com.jalsavik.aiocore.transmission.dfb.DFBClientFactoryImpl;
import com.jalsavik.aiocore.transmission.http.HttpClientFactoryImpl;
import com.jalsavik.aiocore.transmission.soap.SoapClientFactoryImpl;
import com.jalsavik.aiocore.transmission.udp.UdpClientFactoryImpl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.CRC32;

import org.junit.Test;

import standin.HttpStandIn;
import standin.SocketStandIn;
import standin.TvStandIn;

public class TvTest {

	/**
	 * Builds a device with one key and both the IRCC and the Panasonic control URLs set. The port
	 * given is 0 whenever the class under test uses fixed ports.
	 */
	private static <T extends IPDevice> T tv(T tv, String function, String code, int port) {
		DeviceInfo info = new DeviceInfo();
		info.putKey(function, code);
		info.irccControlUrl = "/ircc";
		info.pnccontrolurl = "/nrc/control_0";
		tv.setDeviceInfo(info);
		tv.ipAddress = "127.0.0.1";
		tv.port = String.valueOf(port);
		tv.user = "";
		return tv;
	}

	private static boolean send(IPDevice tv, String function) {
		// The command's location and device parts are fixed, so only the function varies.
		return tv.sendCommand(new Command("living.tv." + function, false)).success;
	}

	@Test
	public void pairsThenSendsKeysOverHttpOrUdp() throws Exception {
		// Fixed ports 8080 and 7070: LGTV is given port 0 below, yet reaches both servers.
		HttpStandIn http = TvStandIn.pairedTv("127.0.0.1", 8080, "1234");
		SocketStandIn udp = SocketStandIn.udp("127.0.0.1", 7070);
		try {
			LGTV tv = tv(new LGTV(new HttpClientFactoryImpl(), new UdpClientFactoryImpl(), null), "mute", "26", 0);
			tv.getDeviceInfo().putKey("up", "U1A2B");
			tv.password = "1234";
			// Sending the key first pairs with the password: the first request goes to
			// /hdcp/api/auth. The key then goes to dtv_wifirc in the session that the auth reply
			// returned.
			assertTrue(send(tv, "mute"));
			assertEquals("/hdcp/api/auth", http.requests().get(0).uri);
			HttpStandIn.Request key = http.requests().get(1);
			assertEquals("/hdcp/api/dtv_wifirc", key.uri);
			assertTrue(key.bodyText().contains("<session>4711</session><type>HandleKeyInput</type><value>26</value>"));

			// A code starting with U goes out as a UDP datagram instead of an HTTP request.
			assertTrue(send(tv, "up"));
			ByteBuffer datagram = ByteBuffer.wrap(udp.chunk(0)).order(ByteOrder.LITTLE_ENDIAN);
			assertEquals(TvStandIn.SESSION, datagram.getInt(4));
			// The hex part 1A2B is stored little-endian at offset 8, so the bytes 0x1A, 0x2B read
			// back as the short 0x2B1A.
			assertEquals(0x2B1A, datagram.getShort(8));
			CRC32 crc = new CRC32();
			// The CRC is taken over the datagram with its first four bytes zeroed. Bytes 0x67,
			// 0x12, 0, 0 are 4711 little-endian, the session seen in the key request, and then the
			// key bytes follow.
			crc.update(new byte[] { 0, 0, 0, 0, 0x67, 0x12, 0, 0, 0x1A, 0x2B });
			assertEquals((int) crc.getValue(), datagram.getInt(0));

			tv.password = "0000";
			// With a password the server does not accept, pairing fails, so the key is never sent.
			assertFalse(send(tv, "mute"));
		} finally {
			http.stop();
			udp.stop();
		}
	}

	/**
	 * Philips packets are read as little-endian, unlike the ISCP frames in the TCP tests.
	 */
	private static ByteBuffer packet(byte[] chunk) {
		return ByteBuffer.wrap(chunk).order(ByteOrder.LITTLE_ENDIAN);
	}

	@Test
	public void sendsRemoteKeysAndSwitchesTheSource() throws Exception {
		// Fixed ports 2323 and 1925; the packets are answered by remoteKeys.
		SocketStandIn keys = SocketStandIn.tcp("127.0.0.1", 2323, SocketStandIn::remoteKeys);
		HttpStandIn sources = new HttpStandIn("127.0.0.1", 1925).reply("/", 200, "");
		try {
			PhilipsTVNew tv = tv(new PhilipsTVNew(new DFBClientFactoryImpl(), new HttpClientFactoryImpl(), null), "mute", "13", 0);
			tv.getDeviceInfo().putKey("hdmi", "jss:hdmi1");
			tv.getDeviceInfo().putKey("home", "r0:1");
			tv.password = "";
			assertTrue(send(tv, "mute"));
			// One key press writes three chunks: a 20-byte opening chunk, a packet with 0x0300000D
			// at offset 56 for key 13 (0x0D), and a packet holding 2 at offset 4.
			assertEquals(20, keys.chunk(0).length);
			assertEquals(0x0300000D, packet(keys.chunk(1)).getInt(56));
			assertEquals(2, packet(keys.chunk(2)).getInt(4));
			// The code r0:1 gives 0x20000001 at offset 56 and 1 at offset 4, in chunk 4, so chunk
			// 3 is not checked.
			assertTrue(send(tv, "home"));
			assertEquals(1, packet(keys.chunk(4)).getInt(4));
			assertEquals(0x20000001, packet(keys.chunk(4)).getInt(56));
			// The code jss:hdmi1 goes over HTTP instead: the part after jss: becomes the id in a
			// POST to /1/sources/current.
			assertTrue(send(tv, "hdmi"));
			assertEquals("POST /1/sources/current {\"id\": \"hdmi1\"}", sources.requests().get(0).toString());
			// The older PhilipsTV class sends key 13 in the same word on the same socket. It
			// reuses the keys server, so its packet lands at chunk 6.
			assertTrue(send(tv(new PhilipsTV(new DFBClientFactoryImpl(), null), "mute", "13", 0), "mute"));
			assertEquals(0x0300000D, packet(keys.chunk(6)).getInt(56));
		} finally {
			keys.stop();
			sources.stop();
		}
	}

	@Test
	public void sendsSoapKeysAndText() throws Exception {
		// Every path is answered by TvStandIn::soap until reply() replaces it further down.
		HttpStandIn soap = new HttpStandIn("127.0.0.1", 0).route("/", TvStandIn::soap);
		try {
			SonyBD player = tv(new SonyBD(new SoapClientFactoryImpl(), null, null), "play", "AAAAAwAAHFoAAAAaAw==", soap.port());
			assertTrue(send(player, "play"));
			HttpStandIn.Request ircc = soap.requests().get(0);
			assertEquals("/ircc", ircc.uri);
			assertTrue(ircc.header("SOAPACTION").contains("urn:schemas-sony-com:service:IRCC:1#X_SendIRCC"));
			// The IRCC code is placed as given inside the IRCCCode element, and the SOAPACTION
			// header names X_SendIRCC.
			assertTrue(ircc.bodyText().contains("<IRCCCode>AAAAAwAAHFoAAAAaAw==</IRCCCode>"));

			PanasonicTV tv = tv(new PanasonicTV(new SoapClientFactoryImpl(), null), "mute", "NRC_MUTING-ONOFF", soap.port());
			assertTrue(send(tv, "mute"));
			assertTrue(soap.requests().get(1).bodyText().contains("<X_KeyEvent>NRC_MUTING-ONOFF</X_KeyEvent>"));
			// The address now carries its own port. The function a<b has no key, and it goes out
			// as text in X_String with < escaped as &lt;.
			tv.ipAddress = "127.0.0.1:" + soap.port();
			assertTrue(send(tv, "a<b"));
			assertTrue(soap.requests().get(2).bodyText().contains("<X_String>a&lt;b</X_String>"));

			// A 400 reply makes both devices fail. For SonyBD, a 401 gives the distinct error
			// SonyBD forbidden.
			soap.reply("/", 400, "");
			assertFalse(send(player, "play"));
			assertFalse(send(tv, "mute"));
			soap.reply("/", 401, "");
			assertEquals("SonyBD forbidden", player.sendCommand(new Command("living.tv.play", false)).error);
		} finally {
			soap.stop();
		}
	}

	@Test
	public void registersTheRemoteWithThePlayer() throws Exception {
		HttpStandIn registration = new HttpStandIn("127.0.0.22", 50002).reply("/", 200, "");
		try {
			SonyBD player = tv(new SonyBD(new SoapClientFactoryImpl(), null, null), "play", "", 0);
			player.ipAddress = "127.0.0.22";
			// regDevice returns the HTTP status. The device id appears as a query value and also
			// in the x-cers-device-id header.
			assertEquals(200, player.regDevice("00-11-22-33-44-55"));
			HttpStandIn.Request request = registration.requests().get(0);
			assertEquals("register", request.query("action"));
			assertEquals("00-11-22-33-44-55", request.query("deviceId"));
			assertEquals("00-11-22-33-44-55", request.header("x-cers-device-id"));
		} finally {
			registration.stop();
		}
	}
}
