package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for an IP camera, or any HTTP device behind authentication, on the HTTP stand-in: a
 * JPEG snapshot, an MJPEG stream of two frames and control pages (pan/tilt CGIs, a TV's remote
 * page) that answer 200, at the paths its owner names. With a user set,
 * every request must carry that user's credentials: Basic, or for a camera set to digest only
 * Digest (MD5, qop "auth"), which its challenge then asks for. Run alone:
 * {@code standin.CamStandIn [host] [port] [user password [digest]]} serves /snapshot.jpg,
 * /video.mjpg and /ptz.
 */
public class CamStandIn {

	/** The picture the camera takes: a JPEG start marker, some bytes and the end marker. */
	public static final byte[] FRAME = { (byte) 0xFF, (byte) 0xD8, 'c', 'a', 'm', (byte) 0xFF, (byte) 0xD9 };

	private static final String REALM = "cam";

	private final HttpStandIn http;
	private final String user;
	private final String password;
	private final boolean digest;
	private final String nonce = Long.toHexString(new SecureRandom().nextLong());

	public CamStandIn(String host, int port, String user, String password, boolean digest) throws IOException {
		http = new HttpStandIn(host, port);
		this.user = user;
		this.password = password;
		this.digest = digest;
	}

	public HttpStandIn http() {
		return http;
	}

	public CamStandIn snapshot(String path) {
		http.route(path, request -> guard(request, new HttpStandIn.Reply(200, FRAME, "image/jpeg")));
		return this;
	}

	public CamStandIn mjpeg(String path) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		for (int i = 0; i < 2; i++) {
			stream.writeBytes(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + FRAME.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			stream.writeBytes(FRAME);
			stream.writeBytes("\r\n".getBytes(StandardCharsets.US_ASCII));
		}
		byte[] body = stream.toByteArray();
		http.route(path, request -> guard(request, new HttpStandIn.Reply(200, body, "multipart/x-mixed-replace; boundary=frame")));
		return this;
	}

	public CamStandIn control(String path) {
		http.route(path, request -> guard(request, new HttpStandIn.Reply(200, "ok")));
		return this;
	}

	public void stop() {
		http.stop();
	}

	private HttpStandIn.Reply guard(HttpStandIn.Request request, HttpStandIn.Reply reply) {
		if (user == null)
			return reply;
		String auth = request.header("Authorization");
		String basic = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		if (auth != null && (digest ? validDigest(request.method, auth) : auth.equals(basic)))
			return reply;
		HttpStandIn.Reply challenge = new HttpStandIn.Reply(401, "unauthorized");
		challenge.headers.put("WWW-Authenticate", digest ? "Digest realm=\"" + REALM + "\", qop=\"auth\", nonce=\"" + nonce + "\"" : "Basic realm=\"" + REALM + "\"");
		return challenge;
	}

	private boolean validDigest(String method, String auth) {
		if (!auth.startsWith("Digest "))
			return false;
		Map<String, String> fields = new HashMap<>();
		Matcher matcher = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))").matcher(auth.substring(7));
		while (matcher.find())
			fields.put(matcher.group(1), matcher.group(2) != null ? matcher.group(2) : matcher.group(3));
		String ha1 = md5(user + ":" + REALM + ":" + password);
		String ha2 = md5(method + ":" + fields.get("uri"));
		String expected = md5(ha1 + ":" + nonce + ":" + fields.get("nc") + ":" + fields.get("cnonce") + ":" + fields.get("qop") + ":" + ha2);
		return user.equals(fields.get("username")) && nonce.equals(fields.get("nonce")) && expected.equals(fields.get("response"));
	}

	private static String md5(String text) {
		try {
			byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, hash));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void main(String[] args) throws IOException {
		String host = args.length > 0 ? args[0] : "127.0.0.1";
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8081;
		CamStandIn cam = new CamStandIn(host, port, args.length > 3 ? args[2] : null, args.length > 3 ? args[3] : null, args.length > 4);
		cam.snapshot("/snapshot.jpg").mjpeg("/video.mjpg").control("/ptz");
		System.out.println("camera stand-in on " + host + ":" + cam.http().port());
	}
}
