package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * Stand-in for a device that takes text datagrams: it records each one and sends the sender the
 * datagrams its owner's function makes of it (none for an empty list).
 */
public class UdpStandIn {

	private final DatagramSocket socket;
	private final List<String> received = new CopyOnWriteArrayList<>();

	/** Starts on host:port; port 0 takes a free one. */
	public UdpStandIn(String host, int port, Function<String, List<String>> answer) throws IOException {
		socket = new DatagramSocket(port, InetAddress.getByName(host));
		Thread thread = new Thread(() -> {
			byte[] buffer = new byte[1024];
			while (!socket.isClosed()) {
				try {
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
					socket.receive(packet);
					String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
					received.add(text);
					for (String reply : answer.apply(text)) {
						byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
						socket.send(new DatagramPacket(bytes, bytes.length, packet.getSocketAddress()));
					}
				} catch (IOException e) {
					return;
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	public int port() {
		return socket.getLocalPort();
	}

	/** The datagrams received so far, in order. */
	public List<String> received() {
		return received;
	}

	public void stop() {
		socket.close();
	}
}
