package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for an HTTP device, camera or server: it records each request and answers with what
 * its owner set for the request's path (the longest matching path prefix), else 404.
 * Run alone it prints each request: {@code standin.HttpStandIn [host] [port]}.
 */
public class HttpStandIn {

	/** One request as it arrived. */
	public static class Request {
		public final String method;
		public final String uri;
		public final Map<String, List<String>> headers;
		public final byte[] body;

		Request(HttpExchange exchange) throws IOException {
			method = exchange.getRequestMethod();
			uri = exchange.getRequestURI().toString();
			headers = exchange.getRequestHeaders();
			body = exchange.getRequestBody().readAllBytes();
		}

		public String header(String name) {
			List<String> values = headers.get(name);
			return values == null ? null : values.get(0);
		}

		public String bodyText() {
			return new String(body, StandardCharsets.UTF_8);
		}

		/** The value of a query parameter, URL-decoded, or null. */
		public String query(String name) {
			int start = uri.indexOf('?');
			if (start < 0)
				return null;
			for (String pair : uri.substring(start + 1).split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				if (key.equals(name))
					return eq < 0 ? "" : java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			}
			return null;
		}

		@Override
		public String toString() {
			return method + " " + uri + (body.length > 0 ? " " + bodyText() : "");
		}
	}

	/** An answer: status, body and content type. */
	public static class Reply {
		public final int status;
		public final byte[] body;
		public final String contentType;
		/** Further response headers. */
		public final Map<String, String> headers = new ConcurrentHashMap<>();

		public Reply(int status, byte[] body, String contentType) {
			this.status = status;
			this.body = body;
			this.contentType = contentType;
		}

		public Reply(int status, String body) {
			this(status, body.getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
		}
	}

	private final HttpServer server;
	private final List<Request> requests = new CopyOnWriteArrayList<>();
	private final Map<String, Function<Request, Reply>> routes = new ConcurrentHashMap<>();

	/** Starts on host:port; port 0 takes a free one. */
	public HttpStandIn(String host, int port) throws IOException {
		this(host, port, null);
	}

	/** Starts on host:port, serving HTTPS with the given context when it is not null. */
	public HttpStandIn(String host, int port, SSLContext tls) throws IOException {
		if (tls == null) {
			server = HttpServer.create(new InetSocketAddress(host, port), 0);
		} else {
			HttpsServer https = HttpsServer.create(new InetSocketAddress(host, port), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(tls));
			server = https;
		}
		server.createContext("/", this::handle);
		server.start();
	}

	/** The TLS context of a server with the key and certificate in the PKCS12 file (password "standin"). */
	public static SSLContext tls(String keystore) throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			keys.load(in, "standin".toCharArray());
		}
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys, "standin".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(factory.getKeyManagers(), null, null);
		return tls;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** Answers requests under the path prefix with the given status and body. */
	public HttpStandIn reply(String pathPrefix, int status, String body) {
		return route(pathPrefix, request -> new Reply(status, body));
	}

	/** Answers requests under the path prefix with what the function makes of each. */
	public HttpStandIn route(String pathPrefix, Function<Request, Reply> answer) {
		routes.put(pathPrefix, answer);
		return this;
	}

	public List<Request> requests() {
		return requests;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Request request = new Request(exchange);
		requests.add(request);
		String path = exchange.getRequestURI().getPath();
		String best = null;
		for (String prefix : routes.keySet()) {
			if (path.startsWith(prefix) && (best == null || prefix.length() > best.length()))
				best = prefix;
		}
		Reply reply = best == null ? new Reply(404, "not found") : routes.get(best).apply(request);
		exchange.getResponseHeaders().set("Content-Type", reply.contentType);
		reply.headers.forEach(exchange.getResponseHeaders()::set);
		boolean empty = reply.body.length == 0 || request.method.equals("HEAD");
		exchange.sendResponseHeaders(reply.status, empty ? -1 : reply.body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			if (!empty)
				out.write(reply.body);
		}
	}

	public static void main(String[] args) throws IOException {
		String host = args.length > 0 ? args[0] : "127.0.0.1";
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
		HttpStandIn standIn = new HttpStandIn(host, port);
		standIn.route("/", request -> {
			System.out.println(request);
			return new Reply(200, "");
		});
		System.out.println("HTTP stand-in on " + host + ":" + standIn.port());
	}
}
