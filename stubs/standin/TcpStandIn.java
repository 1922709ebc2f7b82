package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * Stand-in for a device that takes text requests over TCP (IR senders, controllers): on each
 * connection it collects what arrives and, whenever its owner's function makes an answer of the
 * text collected so far, records that text as one request, writes the answer and starts anew.
 */
public class TcpStandIn {

	private final ServerSocket server;
	private final Thread accept;
	private final List<String> requests = new CopyOnWriteArrayList<>();

	/** Starts on host:port (port 0 takes a free one); answer returns null to wait for more. */
	public TcpStandIn(String host, int port, Function<String, String> answer) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getByName(host));
		accept = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					Thread connection = new Thread(() -> serve(socket, answer));
					connection.setDaemon(true);
					connection.start();
				} catch (IOException e) {
					return;
				}
			}
		});
		accept.setDaemon(true);
		accept.start();
	}

	public int port() {
		return server.getLocalPort();
	}

	/** The requests answered so far, in order. */
	public List<String> requests() {
		return requests;
	}

	/** Returns once no connection can be taken any more. */
	public void stop() throws IOException, InterruptedException {
		server.close();
		accept.join();
	}

	private void serve(Socket socket, Function<String, String> answer) {
		try (socket; InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream()) {
			StringBuilder pending = new StringBuilder();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) > 0) {
				pending.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
				String reply = answer.apply(pending.toString());
				if (reply != null) {
					requests.add(pending.toString());
					pending.setLength(0);
					out.write(reply.getBytes(StandardCharsets.UTF_8));
					out.flush();
				}
			}
		} catch (IOException e) {
			// the client went away
		}
	}
}
