package de.dorvavan.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import de.dorvavan.exception.AuthErrorException;
import de.dorvavan.exception.ErrorException;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** How the gateways' UDP answers are read. */
public class MessageFactoryTest {

	private static DatagramPacket packet(byte[] data) throws Exception {
		return new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.10"), 1901);
	}

	private static Gateway parse(String text) throws Exception {
		byte[] data = text.getBytes(StandardCharsets.ISO_8859_1);
		return MessageFactory.getInstance().parserGateway(packet(data), text);
	}

	@Test
	public void readsTheSettingsOfAGateway() throws Exception {
		Gateway gateway = parse("NAME:Hall\nIP:127.0.0.10\nHWV:f3\nSWV:f3\nMAC:00-50-C2-00-00-0A\nVER:2.8.0\n"
				+ "RFM:14\nTZ:2D\nDHCP:TRUE\nUPWD:user1\n");
		assertEquals("Hall", gateway.getName());
		assertEquals("00-50-C2-00-00-0A", gateway.getMacAddress());
		assertEquals(Gateway.GatewayState.FW, gateway.getGatewayState());
		assertEquals(Gateway.GatewayRevision.V3, gateway.getGatewayRevision());
		assertEquals(Gateway.RF868Mode.KOPP, gateway.getRf868Mode());
		assertEquals("UTC+01:00", gateway.getUTCTime().getUTC());
		assertEquals("user1", gateway.getPassword());
		assertEquals(true, gateway.isDhcp());
		assertEquals(Gateway.GatewayRevision.V1, parse("NAME:Old\nMAC:00-50-C2-00-00-0A\n").getGatewayRevision());

		Gateway crlf = parse("IP:127.0.0.10\r\nMAC:00-50-C2-00-00-0A\r\nDHCP:TRUE\r\n");
		assertEquals("00-50-C2-00-00-0A", crlf.getMacAddress());
		assertEquals(true, crlf.isDhcp());
		assertEquals("0-50-c2-1-2-d", parse("MAC:\u0000P\u00c2\u0001\u0002\r\n").getMacAddress());
	}

	@Test
	public void readsABootloaderByItsRawBytes() throws Exception {
		byte[] data = { 'I', 'D', ':', 0x00, 0x50, (byte) 0xC2, 0x0A, 0x0B, 0x0C, (byte) 0xF3, 0x00 };
		Gateway gateway = MessageFactory.getInstance().parserGateway(packet(data), new String(data, StandardCharsets.ISO_8859_1));
		assertEquals("00-50-c2-0a-0b-0c", gateway.getMacAddress());
		assertEquals("f3", gateway.getHwv());
		assertEquals("127.0.0.10", gateway.getIpAddress());
		assertEquals(Gateway.GatewayState.BL, gateway.getGatewayState());
	}

	@Test
	public void turnsAuthAndErrorAnswersIntoExceptions() throws Exception {
		try {
			parse("AUT:00-50-c2-00-00-0a\n");
			fail();
		} catch (AuthErrorException e) {
			assertEquals("00-50-c2-00-00-0a", e.getAuthErrorEvent().getMacAddress());
		}
		try {
			parse("ERR\n");
			fail();
		} catch (ErrorException e) {
			assertEquals("Error occurs!!", e.getErrorEvent().getReason());
		}
	}

	@Test
	public void readsASuggestionOnlyWhenComplete() throws Exception {
		byte[] full = "D_IP:127.0.0.100\nD_SN:255.255.255.0\nD_GW:127.0.0.1\nD_DNS:127.0.0.53\n".getBytes();
		Gateway suggested = MessageFactory.getInstance().parserDhcpResponse(packet(full));
		assertEquals("127.0.0.100", suggested.getIpAddress());
		assertEquals("127.0.0.53", suggested.getDnsServer());
		full = "D_IP:127.0.0.100\r\nD_SN:255.255.255.0\r\nD_GW:127.0.0.1\r\nD_DNS:127.0.0.53\r\n".getBytes();
		assertEquals("127.0.0.100", MessageFactory.getInstance().parserDhcpResponse(packet(full)).getIpAddress());
		assertNull(MessageFactory.getInstance().parserDhcpResponse(packet("D_IP:127.0.0.100\nD_SN:255.0.0.0\n".getBytes())));
	}
}
