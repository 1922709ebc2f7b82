package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * Stand-in for the Amber RF module of a V2S gateway and its bootloader (ASL). The gateway's HTTP
 * API enters the bootloader with {@code XC_FNC=SIAUenterASL}, which opens UDP port 1903 on the
 * gateway's address, and leaves it with {@code SIAUresetASL} (the module starts its new firmware)
 * or {@code SIAUerrorASL}. Each datagram is one binary Intel-HEX record: a sound one (byte count
 * and checksum right) is acked with 0x90 to port 1903 of its sender, any other with 0x91.
 * The tool binds UDP 1903 on all its addresses too, so the two can't share a host: run alone,
 * this plays one V2S gateway (HWV f2) with its module on an address of its own, e.g. in a network
 * namespace: {@code standin.GatewayAmberStandIn host}.
 */
public class GatewayAmberStandIn {

	public static final int PORT = 1903;

	private final String host;
	private DatagramSocket socket;
	private int records;

	GatewayAmberStandIn(GatewayStandIn gateway, String host) {
		this.host = host;
		gateway.function("SIAUenterASL", request -> enter());
		gateway.function("SIAUresetASL", request -> leave("flashed " + records + " records"));
		gateway.function("SIAUerrorASL", request -> leave("flashing failed after " + records + " records"));
	}

	private synchronized String enter() {
		try {
			socket = new DatagramSocket(PORT, InetAddress.getByName(host));
		} catch (IOException e) {
			return GatewayStandIn.ERROR + "01," + e.getMessage();
		}
		records = 0;
		DatagramSocket bootloader = socket;
		Thread thread = new Thread(() -> {
			byte[] buffer = new byte[300];
			while (!bootloader.isClosed()) {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				try {
					bootloader.receive(packet);
					boolean sound = GatewayFirmwareReceiver.sound(Arrays.copyOf(buffer, packet.getLength()));
					if (sound)
						records++;
					bootloader.send(new DatagramPacket(new byte[] {(byte) (sound ? 0x90 : 0x91)}, 1, packet.getAddress(), PORT));
				} catch (IOException e) {
					// left the bootloader
				}
			}
		}, "amber bootloader");
		thread.setDaemon(true);
		thread.start();
		return GatewayStandIn.SUCCESS;
	}

	private synchronized String leave(String result) {
		if (socket != null)
			socket.close();
		System.out.println("amber module: " + result);
		return GatewayStandIn.SUCCESS;
	}

	public static void main(String[] args) throws IOException {
		String host = args.length > 0 ? args[0] : "127.0.0.1";
		GatewayStandIn gateway = new GatewayStandIn(host, 80);
		gateway.settings.put("HWV", "f2");
		new GatewayAmberStandIn(gateway, host);
		System.out.println("V2S gateway stand-in with its Amber module on " + host + " (HTTP 80, UDP 1901 and 1903)");
	}
}
