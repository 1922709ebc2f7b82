package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * The gateway stand-in's firmware side on UDP port 1901. It takes the pushed firmware: each
 * 272-byte "FWU:" (gateway) or "RFU:" (RF chip) packet, MAC and 262 bytes, is acked with
 * 0x01 and its index in the series (little-endian, from 0), the 10-byte "RST:" end packet with
 * index 0xFFFF, after which the series is the flashed firmware. A V1 gateway fetches its firmware
 * by TFTP instead: on "REC:" and a 2-byte port it reads the file from the sender as a TFTP client.
 * The gateway stand-in program hands it the packets it receives on its UDP socket.
 */
public class GatewayFirmwareReceiver {

	/** The last flashed gateway and RF chip firmware, 262-byte packets with their zero padding. */
	public volatile byte[] firmware;
	public volatile byte[] rfFirmware;

	private final ByteArrayOutputStream series = new ByteArrayOutputStream();
	private String seriesType;
	private int index;

	/** @return true when the packet was one of the firmware side's and is answered */
	public synchronized boolean handle(DatagramSocket socket, DatagramPacket packet) throws IOException {
		String head = new String(packet.getData(), packet.getOffset(), Math.min(4, packet.getLength()), StandardCharsets.ISO_8859_1);
		int ack;
		if ((head.equals("FWU:") || head.equals("RFU:")) && packet.getLength() == 272) {
			if (!head.equals(seriesType)) {
				seriesType = head;
				series.reset();
				index = 0;
			}
			series.write(packet.getData(), packet.getOffset() + 10, 262);
			ack = index++;
		} else if (head.equals("RST:") && packet.getLength() == 10) {
			if ("RFU:".equals(seriesType))
				rfFirmware = series.toByteArray();
			else
				firmware = series.toByteArray();
			seriesType = null;
			ack = 0xFFFF;
		} else if (head.equals("REC:") && packet.getLength() == 6) {
			byte[] data = packet.getData();
			int port = ((data[packet.getOffset() + 4] & 0xFF) << 8) | (data[packet.getOffset() + 5] & 0xFF);
			InetAddress server = packet.getAddress();
			new Thread(() -> {
				try {
					firmware = fetch(server, port);
				} catch (IOException e) {
					System.out.println("TFTP fetch failed: " + e);
				}
			}, "TFTP client").start();
			return true;
		} else {
			return false;
		}
		byte[] reply = {1, (byte) ack, (byte) (ack >> 8)};
		socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
		return true;
	}

	/**
	 * @return the version that the flashed firmware's first line "HEADER@type_id_version_offset_size@..."
	 *         gives its gateway part, or null
	 */
	public String firmwareVersion() {
		byte[] flashed = firmware;
		String text = flashed == null ? "" : new String(flashed, StandardCharsets.ISO_8859_1);
		if (!text.startsWith("HEADER@"))
			return null;
		for (String entry : text.substring(7, text.indexOf('\n') < 0 ? text.length() : text.indexOf('\n')).split("@")) {
			String[] fields = entry.split("_");
			if (fields.length == 5 && !fields[0].startsWith("rf"))
				return fields[2];
		}
		return null;
	}

	/** Reads the firmware from a TFTP server (RFC 1350, octet mode). */
	public byte[] fetch(InetAddress server, int port) throws IOException {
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
				byte[] ack = {0, 4, buffer[2], buffer[3]};
				socket.send(new DatagramPacket(ack, ack.length, data.getSocketAddress()));
				if (data.getLength() < 516)
					return file.toByteArray();
				block++;
			}
		}
	}
}
