package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Map;

/**
 * Stand-in for a gateway's firmware side on UDP port 1901, for one gateway played by
 * {@link GatewayStandIn}. A SET with an "UPD:" line sends the gateway to its bootloader (see
 * {@link GatewayUdpStandIn}); there it answers a discovery with the 11-byte reply "ID:", its MAC
 * and hardware byte and '\n', and takes its firmware: the 272-byte "FWU:" packets (MAC and 262
 * bytes), each acked with 0x01 and its index in the series (little-endian, from 0), then the
 * 10-byte "RST:" (acked with index 0xFFFF). A V1 gateway reads it instead by TFTP from the sender
 * of "REC:" and a 2-byte port. Running its firmware it takes the RF chip's "RFU:" packets the
 * same way.
 * An image is Intel-HEX text, after a "HEADER@..." line if it has one, up to its end-of-file
 * record; its first data record holds its version as text. A sound image (every record's
 * checksum right, and an end) starts with that version (VER, RFF for the RF chip); with a broken
 * one the gateway stays in its bootloader, the RF chip reports {@code "rfCRC":"error"} in
 * {@code XC_FNC=GetSI}.
 * Run alone it plays gateways as GatewayStandIn does, each in its bootloader:
 * {@code standin.GatewayFirmwareReceiver [host[:http port]]...}.
 */
public class GatewayFirmwareReceiver {

	private final Map<String, String> settings;
	private final ByteArrayOutputStream series = new ByteArrayOutputStream();
	private String seriesType;
	private int index;
	volatile boolean bootloader;

	GatewayFirmwareReceiver(GatewayStandIn gateway) {
		settings = gateway.settings;
	}

	/** The jump to the bootloader, which gives no answer. */
	String jump() {
		bootloader = true;
		return null;
	}

	/** @return true when the packet was the firmware side's */
	synchronized boolean handle(DatagramSocket socket, DatagramPacket packet) {
		byte[] data = Arrays.copyOfRange(packet.getData(), packet.getOffset(), packet.getOffset() + packet.getLength());
		String head = new String(data, 0, Math.min(4, data.length), StandardCharsets.ISO_8859_1);
		byte[] mac = HexFormat.ofDelimiter("-").parseHex(settings.get("MAC"));
		boolean mine = data.length >= 10 && Arrays.equals(mac, Arrays.copyOfRange(data, 4, 10));
		int ack;
		if (bootloader && head.startsWith("GET")) {
			String hwv = settings.get("HWV");
			byte[] id = ByteBuffer.allocate(11).put("ID:".getBytes(StandardCharsets.US_ASCII)).put(mac)
					.put((byte) (hwv.isEmpty() ? 0xF8 : Integer.parseInt(hwv, 16))).put((byte) '\n').array();
			send(socket, id, packet);
			return true;
		} else if (head.equals(bootloader ? "FWU:" : "RFU:") && data.length == 272 && mine) {
			if (!head.equals(seriesType)) {
				seriesType = head;
				series.reset();
				index = 0;
			}
			series.write(data, 10, 262);
			ack = index++;
		} else if (head.equals("RST:") && data.length == 10 && mine && seriesType != null) {
			flashed(seriesType, series.toByteArray());
			seriesType = null;
			ack = 0xFFFF;
		} else if (bootloader && head.equals("REC:") && data.length == 6) {
			InetAddress server = packet.getAddress();
			int port = ((data[4] & 0xFF) << 8) | (data[5] & 0xFF);
			new Thread(() -> {
				try {
					fetch(server, port);
				} catch (IOException e) {
					System.out.println("TFTP fetch failed: " + e);
				}
			}, "TFTP client").start();
			return true;
		} else {
			return bootloader;
		}
		send(socket, new byte[] {1, (byte) ack, (byte) (ack >> 8)}, packet);
		return true;
	}

	private static void send(DatagramSocket socket, byte[] reply, DatagramPacket request) {
		try {
			socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
		} catch (IOException e) {
			// the client is gone
		}
	}

	private void flashed(String type, byte[] image) {
		String version = version(image);
		if (type.equals("RFU:")) {
			settings.put("rfCRC", version == null ? "error" : "ok");
			if (version != null)
				settings.put("RFF", version);
		} else if (version != null) {
			settings.put("VER", version);
			bootloader = false;
		}
	}

	/** @return the version in the first data record of a sound image, else null */
	static String version(byte[] image) {
		String version = null;
		for (String line : new String(image, StandardCharsets.ISO_8859_1).split("\r?\n")) {
			if (line.startsWith("HEADER@"))
				continue;
			byte[] record;
			try {
				record = HexFormat.of().parseHex(line.substring(1));
			} catch (RuntimeException e) {
				return null;
			}
			if (!line.startsWith(":") || !sound(record))
				return null;
			if (record[3] == 1)
				return version;
			if (version == null)
				version = new String(record, 4, record.length - 5, StandardCharsets.US_ASCII);
		}
		return null;
	}

	/** @return whether an Intel-HEX record's byte count and checksum are right */
	static boolean sound(byte[] record) {
		int sum = 0;
		for (byte b : record)
			sum += b;
		return record.length >= 5 && (record[0] & 0xFF) == record.length - 5 && (sum & 0xFF) == 0;
	}

	/** Reads the firmware from a TFTP server (RFC 1350, octet mode) and flashes it before it acks the last block. */
	private void fetch(InetAddress server, int port) throws IOException {
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.setSoTimeout(5000);
			byte[] request = "\0\1aio.hex\0octet\0".getBytes(StandardCharsets.US_ASCII);
			socket.send(new DatagramPacket(request, request.length, server, port));
			ByteArrayOutputStream file = new ByteArrayOutputStream();
			byte[] buffer = new byte[516];
			int block = 1;
			while (true) {
				DatagramPacket data = new DatagramPacket(buffer, buffer.length);
				socket.receive(data);
				if (buffer[1] == 5)
					throw new IOException("TFTP error: " + new String(buffer, 4, data.getLength() - 5, StandardCharsets.US_ASCII));
				int number = ((buffer[2] & 0xFF) << 8) | (buffer[3] & 0xFF);
				if (buffer[1] != 3 || number != (block & 0xFFFF))
					continue;
				file.write(buffer, 4, data.getLength() - 4);
				if (data.getLength() < 516)
					flashed("FWU:", file.toByteArray());
				byte[] ack = {0, 4, buffer[2], buffer[3]};
				socket.send(new DatagramPacket(ack, ack.length, data.getSocketAddress()));
				if (data.getLength() < 516)
					return;
				block++;
			}
		}
	}

	/** Plays gateways as GatewayStandIn does, each in its bootloader. */
	public static void main(String[] args) throws IOException {
		GatewayStandIn.main(args);
		for (GatewayUdpStandIn gateway : GatewayUdpStandIn.played)
			gateway.firmware.jump();
	}
}
