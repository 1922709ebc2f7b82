package standin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for the maker's update server (updates.example, port 80): it serves the files of a
 * folder by their path, stubs/updates by default, which holds the firmware list
 * /download/firmware/aiogateway/firmware.txt with the firmware files it names, and the tool's
 * /download/tool/aiogateway/updateGCT.xml with the download it names.
 * Run alone: {@code standin.UpdateServerStandIn [host] [port] [folder]}, by default
 * 127.0.0.2 80 stubs/updates.
 */
public class UpdateServerStandIn {

	private final HttpStandIn http;

	public UpdateServerStandIn(String host, int port, File folder) throws IOException {
		Path root = folder.getCanonicalFile().toPath();
		http = new HttpStandIn(host, port);
		http.route("/", request -> {
			Path file = root.resolve(request.uri.replaceFirst("[?#].*", "").substring(1)).normalize();
			try {
				if (file.startsWith(root) && Files.isRegularFile(file))
					return new HttpStandIn.Reply(200, Files.readAllBytes(file), "application/octet-stream");
			} catch (IOException e) {
				return new HttpStandIn.Reply(500, e.toString());
			}
			return new HttpStandIn.Reply(404, "not found");
		});
	}

	public void stop() {
		http.stop();
	}

	public static void main(String[] args) throws IOException {
		String host = args.length > 0 ? args[0] : "127.0.0.2";
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
		File folder = new File(args.length > 2 ? args[2] : "stubs/updates");
		new UpdateServerStandIn(host, port, folder);
		System.out.println("update server stand-in on " + host + ":" + port + " serving " + folder);
	}
}
