package standin;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.UnaryOperator;

/**
 * Stand-in for a device controlled over TCP (receivers, media centres, TVs) or UDP: it records
 * every chunk or datagram it reads. Over TCP it writes back what its answer makes of each chunk
 * (nothing for null), after a greeting on each connection if one is set; {@link #remoteKeys}
 * answers the remote-key protocol that TVs serve on TCP 2323. Run alone it prints what arrives
 * and echoes it over TCP: {@code standin.SocketStandIn [tcp|udp] [host] [port]}.
 */
public class SocketStandIn {

	private final List<byte[]> received = new CopyOnWriteArrayList<>();
	private final UnaryOperator<byte[]> answer;
	private final Closeable socket;
	private final int port;
	private volatile byte[] greeting;

	private SocketStandIn(Closeable socket, int port, UnaryOperator<byte[]> answer) {
		this.socket = socket;
		this.port = port;
		this.answer = answer;
	}

	/** A TCP device on host:port (0 takes a free port) that answers each chunk read. */
	public static SocketStandIn tcp(String host, int port, UnaryOperator<byte[]> answer) throws IOException {
		ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(host, port));
		SocketStandIn standIn = new SocketStandIn(server, server.getLocalPort(), answer);
		standIn.start(() -> {
			while (!server.isClosed()) {
				Socket socket = server.accept();
				new Thread(() -> standIn.serve(socket)).start();
			}
		});
		return standIn;
	}

	/** A UDP device on host:port (0 takes a free port). */
	public static SocketStandIn udp(String host, int port) throws IOException {
		DatagramSocket socket = new DatagramSocket(new InetSocketAddress(host, port));
		SocketStandIn standIn = new SocketStandIn(socket, socket.getLocalPort(), null);
		standIn.start(() -> {
			byte[] buffer = new byte[2048];
			while (!socket.isClosed()) {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				standIn.received.add(Arrays.copyOf(packet.getData(), packet.getLength()));
			}
		});
		return standIn;
	}

	private interface Loop {
		void run() throws IOException;
	}

	private void start(Loop loop) {
		Thread thread = new Thread(() -> {
			try {
				loop.run();
			} catch (IOException e) {
				// stopped
			}
		}, "socket stand-in");
		thread.setDaemon(true);
		thread.start();
	}

	public SocketStandIn greeting(byte[] greeting) {
		this.greeting = greeting;
		return this;
	}

	public int port() {
		return port;
	}

	/** Waits up to two seconds for the n-th chunk or datagram (from 0) and returns it, or null. */
	public byte[] chunk(int n) throws InterruptedException {
		for (int i = 0; i < 200 && received.size() <= n; i++)
			Thread.sleep(10);
		return received.size() > n ? received.get(n) : null;
	}

	public void stop() throws IOException {
		socket.close();
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			if (greeting != null)
				out.write(greeting);
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0) {
				byte[] chunk = Arrays.copyOf(buffer, n);
				received.add(chunk);
				byte[] reply = answer.apply(chunk);
				if (reply != null)
					out.write(reply);
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	/**
	 * The remote-key protocol (little-endian ints, the first one the packet length): a 20-byte
	 * connection request gets a 24-byte answer with session 7, each 108-byte event a 28-byte
	 * acknowledgement; both carry the sequence number of the request.
	 */
	public static byte[] remoteKeys(byte[] packet) {
		ByteBuffer request = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
		int length = request.getInt();
		int seqNo = request.getInt();
		if (length == 20)
			return ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN).putInt(24).putInt(seqNo).putInt(2).putInt(0).putInt(0).putInt(7).array();
		if (length == 108)
			return ByteBuffer.allocate(28).order(ByteOrder.LITTLE_ENDIAN).putInt(28).putInt(seqNo).putInt(2).array();
		return null;
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		boolean udp = args.length > 0 && args[0].equals("udp");
		String host = args.length > 1 ? args[1] : "127.0.0.1";
		int port = args.length > 2 ? Integer.parseInt(args[2]) : 2323;
		SocketStandIn standIn = udp ? udp(host, port) : tcp(host, port, chunk -> port == 2323 ? remoteKeys(chunk) : chunk);
		System.out.println((udp ? "UDP" : "TCP") + " stand-in on " + host + ":" + standIn.port());
		for (int n = 0;; n++) {
			byte[] chunk;
			while ((chunk = standIn.chunk(n)) == null)
				;
			System.out.println(new String(chunk));
		}
	}
}
