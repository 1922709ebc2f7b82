package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for a KNXnet/IP interface (tunnelling on UDP port 3671) and the KNX bus behind it. It
 * accepts tunnel connections, acknowledges each tunnelling request and, as the bus does a little
 * later, confirms an L_Data.req (L_Data.con). The bus keeps the last value written to each group
 * address (GroupValueWrite) and answers a GroupValueRead of it with an L_Data.ind
 * (GroupValueResponse); an address never written gets no answer. It can also end a client's
 * tunnel itself.
 * Run alone: {@code standin.KnxInterfaceStandIn [host]} (default 127.0.0.1).
 */
public class KnxInterfaceStandIn {

	public static final int PORT = 3671;

	/** Delays of the ack, the confirmation and the read response after a request, in ms. */
	private static final int ACK_DELAY = 20, CON_DELAY = 60, IND_DELAY = 120;

	/** Delay of the ack of a tunnelling request; above CON_DELAY the confirmation comes first. */
	public volatile int tunnellingAckDelay = ACK_DELAY;

	/** Released when a client answers the disconnect request of {@link #disconnectClient()}. */
	public final CountDownLatch disconnectAnswered = new CountDownLatch(1);

	/** The APDU (TPCI, APCI with 6-bit data, further data) last written, by group address. */
	private final Map<Integer, byte[]> groupValues = new ConcurrentHashMap<>();
	private final ScheduledExecutorService bus = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread thread = new Thread(r, "KNX stand-in bus");
		thread.setDaemon(true);
		return thread;
	});
	private final DatagramSocket socket;
	private final Thread receiver;
	private byte channel;
	private byte sequence;
	private volatile SocketAddress lastClient;

	public KnxInterfaceStandIn(String host) throws IOException {
		socket = new DatagramSocket(new InetSocketAddress(host, PORT));
		receiver = new Thread(this::receive, "KNX stand-in");
		receiver.start();
	}

	/** Stops and returns once the port is free again. */
	public void stop() throws InterruptedException {
		socket.close();
		bus.shutdownNow();
		receiver.join();
	}

	private void receive() {
		byte[] buffer = new byte[256];
		while (!socket.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				socket.receive(packet);
			} catch (IOException e) {
				return;
			}
			byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
			SocketAddress client = packet.getSocketAddress();
			switch (((data[2] & 0xff) << 8) | (data[3] & 0xff)) {
			case 0x0205: // connect request: channel, status OK, our data endpoint, tunnel address 1.1.255
				lastClient = client;
				byte[] endpoint = { 8, 1, 0, 0, 0, 0, (byte) (PORT >> 8), (byte) PORT };
				System.arraycopy(socket.getLocalAddress().getAddress(), 0, endpoint, 2, 4);
				send(client, ACK_DELAY, 0x0206, concat(new byte[] { ++channel, 0 }, endpoint, new byte[] { 4, 4, 0x11, (byte) 0xff }));
				break;
			case 0x0209: // disconnect request
				send(client, ACK_DELAY, 0x020A, new byte[] { data[6], 0 });
				break;
			case 0x0420:
				tunnel(client, data);
				break;
			case 0x020A: // disconnect response
				disconnectAnswered.countDown();
				break;
			default: // the client's acks of our requests
			}
		}
	}

	/** A tunnelling request: ack, then confirm the cEMI frame on the bus and answer a read. */
	private void tunnel(SocketAddress client, byte[] data) {
		byte ch = data[7];
		send(client, tunnellingAckDelay, 0x0421, new byte[] { 4, ch, data[8], 0 });
		byte[] cemi = Arrays.copyOfRange(data, 10, data.length);
		if (cemi[0] != 0x11 || cemi.length < 11) // only L_Data.req
			return;
		int group = ((cemi[6] & 0xff) << 8) | (cemi[7] & 0xff);
		byte[] apdu = Arrays.copyOfRange(cemi, 9, cemi.length);
		int service = apdu[1] & 0xC0;
		if (service == 0x80)
			groupValues.put(group, apdu);
		byte[] con = cemi.clone();
		con[0] = 0x2E;
		send(client, CON_DELAY, 0x0420, concat(new byte[] { 4, ch, sequence++, 0 }, con));
		byte[] value = groupValues.get(group);
		if (service == 0x00 && value != null) {
			byte[] response = value.clone();
			response[1] = (byte) ((response[1] & 0x3F) | 0x40);
			byte[] ind = concat(new byte[] { 0x29, 0, (byte) 0xBC, (byte) 0xE0, 0x11, 0x01, cemi[6], cemi[7],
					(byte) (response.length - 1) }, response);
			send(client, IND_DELAY, 0x0420, concat(new byte[] { 4, ch, sequence++, 0 }, ind));
		}
	}

	/** Ends the tunnel of the last client that connected, as an interface going down does. */
	public void disconnectClient() {
		send(lastClient, 0, 0x0209, new byte[] { channel, 0, 8, 1, 0, 0, 0, 0, 0, 0 });
	}

	/** Sends the KNXnet/IP frame of the service with the body after the delay. */
	private void send(SocketAddress client, int delay, int service, byte[] body) {
		int length = body.length + 6;
		byte[] frame = concat(new byte[] { 6, 0x10, (byte) (service >> 8), (byte) service, (byte) (length >> 8), (byte) length }, body);
		bus.schedule(() -> {
			try {
				socket.send(new DatagramPacket(frame, frame.length, client));
			} catch (IOException e) {
				// the client is gone
			}
		}, delay, TimeUnit.MILLISECONDS);
	}

	private static byte[] concat(byte[]... parts) {
		byte[] result = new byte[0];
		for (byte[] part : parts) {
			int start = result.length;
			result = Arrays.copyOf(result, start + part.length);
			System.arraycopy(part, 0, result, start, part.length);
		}
		return result;
	}

	public static void main(String[] args) throws IOException {
		String host = args.length > 0 ? args[0] : "127.0.0.1";
		new KnxInterfaceStandIn(host);
		System.out.println("KNXnet/IP stand-in on " + host + ":" + PORT);
	}
}
