package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the UDP side of a home-automation gateway (port 1901), started by
 * {@link GatewayStandIn} on the gateway's address. It answers from that address:
 * <ul>
 * <li>{@code GET...}: its settings, without the user password;</li>
 * <li>{@code SET:<mac>\nAUTH:<base64 admin password>\n<KEY:value lines>}: writes the lines into
 * {@code settings} (UPWD is "password", APWD "adminPassword") and answers its settings with UPWD;
 * a wrong admin password gets {@code AUT:<mac in lower case>};</li>
 * <li>{@code DHCP:<mac>}: network settings for its LAN (D_IP, D_SN, D_GW, D_DNS) with the first
 * address from .100 up that no played gateway holds;</li>
 * <li>an {@code RFS:} line, the RF receive frequencies, among its settings only once a SET gave it one;</li>
 * <li>the firmware update, and a SET with "UPD:", which sends it to its bootloader:
 * {@link GatewayFirmwareReceiver}.</li>
 * </ul>
 * On the HTTP side it adds {@code XC_FNC=SetSV&id=<key>&data=<value>}, which writes the value into
 * {@code settings} (the KeeLoq ID and key: KLID, KLKEY); a feature key (FK) it refuses, like a
 * gateway that takes no key it was not made for.
 * A datagram to a broadcast address reaches only a socket bound to the wildcard address, so one
 * such socket, shared by all gateways played in this program, hands broadcasts to each of them
 * that is on the sender's LAN (the /24 of its address), as a broadcast stays in its LAN.
 */
public class GatewayUdpStandIn {

	public static final int PORT = 1901;

	private static final String[] KEYS = { "NAME", "IP", "HWV", "SWV", "RFV", "RFF", "SN", "GW", "DNS", "MAC",
			"VER", "TFTP", "DHCP", "RFM", "TZ", "EID", "FF" };

	static final List<GatewayUdpStandIn> played = new CopyOnWriteArrayList<>();
	private static DatagramSocket broadcastSocket;

	private final Map<String, String> settings;
	private final DatagramSocket socket;
	private final byte[] lan;
	final GatewayFirmwareReceiver firmware;

	public GatewayUdpStandIn(GatewayStandIn gateway, String host) throws IOException {
		settings = gateway.settings;
		byte[] address = InetAddress.getByName(host).getAddress();
		lan = Arrays.copyOf(address, 3);
		settings.putIfAbsent("adminPassword", "admin");
		settings.putIfAbsent("NAME", "Gateway " + (address[3] & 0xFF));
		settings.putIfAbsent("IP", InetAddress.getByName(host).getHostAddress());
		settings.putIfAbsent("MAC", String.format("00-50-C2-%02X-%02X-%02X", address[1], address[2], address[3]));
		settings.putIfAbsent("SN", "255.255.255.0");
		settings.putIfAbsent("GW", String.format("%d.%d.%d.1", address[0] & 0xFF, address[1] & 0xFF, address[2] & 0xFF));
		settings.putIfAbsent("DNS", settings.get("GW"));
		String[][] profile = { { "HWV", "f3" }, { "SWV", "f3" }, { "RFV", "0101" }, { "RFF", "0001" }, { "VER", "2.8.0" },
				{ "TFTP", "0.0.0.0" }, { "DHCP", "FALSE" }, { "RFM", "01" }, { "TZ", "2D" }, { "EID", "" }, { "FF", "" } };
		for (String[] setting : profile)
			settings.putIfAbsent(setting[0], setting[1]);

		gateway.function("SetSV", request -> {
			if ("FK".equals(request.query("id")))
				return GatewayStandIn.ERROR;
			settings.put(request.query("id"), request.query("data"));
			return GatewayStandIn.SUCCESS;
		});

		firmware = new GatewayFirmwareReceiver(gateway);
		socket = bind(new InetSocketAddress(host, PORT));
		listen(socket, false);
		synchronized (played) {
			if (broadcastSocket == null) {
				broadcastSocket = bind(new InetSocketAddress(PORT));
				listen(broadcastSocket, true);
			}
			played.add(this);
		}
	}

	public void stop() {
		socket.close();
		synchronized (played) {
			played.remove(this);
			if (played.isEmpty() && broadcastSocket != null) {
				broadcastSocket.close();
				broadcastSocket = null;
			}
		}
	}

	private static DatagramSocket bind(InetSocketAddress address) throws IOException {
		DatagramSocket socket = new DatagramSocket(null);
		socket.setReuseAddress(true);
		socket.bind(address);
		return socket;
	}

	private void listen(final DatagramSocket from, final boolean forAll) {
		Thread thread = new Thread(() -> {
			byte[] buffer = new byte[1024];
			while (!from.isClosed()) {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				try {
					from.receive(packet);
				} catch (IOException e) {
					continue;
				}
				String request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.ISO_8859_1);
				for (GatewayUdpStandIn gateway : forAll ? played : List.of(this))
					if ((!forAll || gateway.onLan(packet.getAddress())) && !gateway.firmware.handle(gateway.socket, packet))
						gateway.answer(request, packet.getSocketAddress());
			}
		}, "gateway udp " + from.getLocalSocketAddress());
		thread.setDaemon(true);
		thread.start();
	}

	private void answer(String request, SocketAddress client) {
		String[] lines = request.split("\n");
		String reply = null;
		if (request.startsWith("GET"))
			reply = report(false);
		else if (request.startsWith("SET:") && isMine(lines[0].substring(4)))
			reply = set(lines);
		else if (request.startsWith("DHCP:") && isMine(lines[0].substring(5)))
			reply = suggest();
		if (reply == null)
			return;
		byte[] data = reply.getBytes(StandardCharsets.ISO_8859_1);
		try {
			socket.send(new DatagramPacket(data, data.length, client));
		} catch (IOException e) {
			// the client is gone
		}
	}

	private boolean onLan(InetAddress sender) {
		return Arrays.equals(Arrays.copyOf(sender.getAddress(), 3), lan);
	}

	private boolean isMine(String mac) {
		return mac.trim().equalsIgnoreCase(settings.get("MAC"));
	}

	private String set(String[] lines) {
		String password = null;
		try {
			if (lines.length > 1 && lines[1].startsWith("AUTH:"))
				password = new String(Base64.getDecoder().decode(lines[1].substring(5).trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			// not Base64: a wrong password
		}
		if (!settings.get("adminPassword").equals(password))
			return "AUT:" + settings.get("MAC").toLowerCase() + "\n";
		for (int i = 2; i < lines.length; i++) {
			int colon = lines[i].indexOf(':');
			if (colon < 0)
				continue;
			String key = lines[i].substring(0, colon);
			String value = lines[i].substring(colon + 1);
			settings.put(key.equals("UPWD") ? "password" : key.equals("APWD") ? "adminPassword" : key, value);
		}
		if (settings.remove("UPD") != null)
			return firmware.jump();
		return report(true);
	}

	private String report(boolean secure) {
		StringBuilder reply = new StringBuilder();
		for (String key : KEYS)
			reply.append(key).append(':').append(settings.getOrDefault(key, "")).append('\n');
		if (settings.containsKey("RFS"))
			reply.append("RFS:").append(settings.get("RFS")).append('\n');
		if (secure)
			reply.append("UPWD:").append(settings.get("password")).append('\n');
		return reply.toString();
	}

	private String suggest() {
		String ip = settings.get("IP");
		String subnet = ip.substring(0, ip.lastIndexOf('.') + 1);
		String free = null;
		for (int host = 100; host < 255 && free == null; host++) {
			free = subnet + host;
			for (GatewayUdpStandIn gateway : played)
				if (free.equals(gateway.settings.get("IP")))
					free = null;
		}
		return "D_IP:" + free + "\nD_SN:" + settings.get("SN") + "\nD_GW:" + settings.get("GW") + "\nD_DNS:"
				+ settings.get("DNS") + "\n";
	}
}
