package standin;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the address search service that the geolocation dialog asks over HTTPS (port 443,
 * which its URL fixes): {@code GET /search?format=json&q=<address>} answers a JSON array of
 * {@code {"display_name","lat","lon"}} (as strings) for each place of its small gazetteer whose
 * name holds every word of the query, case aside. It serves the self-signed certificate in
 * stubs/geosearch.p12, which the program and the tests trust as their trust store
 * ({@code -Djavax.net.ssl.trustStore}); stubs/hosts maps the service's host name to its address.
 * Run alone: {@code standin.GeoSearchStandIn [host]} (default 127.0.0.6).
 */
public class GeoSearchStandIn {

	public static final String KEYSTORE = "stubs/geosearch.p12";

	private static final String[][] PLACES = {
			{ "Berlin, Germany", "52.5170", "13.3889" },
			{ "Hamburg, Germany", "53.5503", "10.0007" },
			{ "Springfield, Illinois, United States", "39.7990", "-89.6440" },
			{ "Springfield, Massachusetts, United States", "42.1015", "-72.5898" },
			{ "Santiago, Metropolitan Region, Chile", "-33.4378", "-70.6505" },
			{ "Sydney, New South Wales, Australia", "-33.8698", "151.2083" } };

	private final HttpStandIn https;

	public GeoSearchStandIn(String host) throws Exception {
		https = new HttpStandIn(host, 443, HttpStandIn.tls(KEYSTORE));
		https.route("/search", request -> {
			String query = request.query("q");
			JSONArray found = new JSONArray();
			for (String[] place : PLACES) {
				boolean match = query != null && !query.isBlank();
				for (String word : match ? query.toLowerCase(Locale.ROOT).split("[\\s,]+") : new String[0])
					match &= place[0].toLowerCase(Locale.ROOT).contains(word);
				if (match)
					found.put(new JSONObject().put("display_name", place[0]).put("lat", place[1]).put("lon", place[2]));
			}
			return new HttpStandIn.Reply(200, found.toString());
		});
	}

	public void stop() {
		https.stop();
	}

	public static void main(String[] args) throws Exception {
		String host = args.length > 0 ? args[0] : "127.0.0.6";
		new GeoSearchStandIn(host);
		System.out.println("address search stand-in on " + host + ":443 (HTTPS)");
	}
}
