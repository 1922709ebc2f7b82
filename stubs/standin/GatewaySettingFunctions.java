package standin;

import java.util.Map;

import org.json.JSONObject;

/**
 * The gateway stand-in's setting functions, as functions of {@link GatewayStandIn}:
 * {@code GetSI} answers {@code {XC_SUC}} and the system information its settings hold: SID, KFS
 * (Kopp frequency 00..07), LAT and LONG (tenths of a degree as 16-bit hex), rfCRC;
 * {@code getntp} answers the NTP server as 8 hex digits (FFFFFFFF: the default server);
 * {@code setLocation&long=&lat=} keeps the location. {@code SetSV} (see GatewayUdpStandIn) writes
 * SID, KFS and NTP.
 */
public class GatewaySettingFunctions {

	private static final String[] INFO = { "SID", "KFS", "LAT", "LONG", "rfCRC" };

	public static void register(GatewayStandIn gateway) {
		Map<String, String> settings = gateway.settings;
		settings.putIfAbsent("KFS", "00");
		settings.putIfAbsent("NTP", "FFFFFFFF");
		settings.putIfAbsent("rfCRC", "ok");
		gateway.function("GetSI", request -> {
			JSONObject info = new JSONObject();
			for (String key : INFO) {
				if (settings.containsKey(key))
					info.put(key, settings.get(key));
			}
			return GatewayStandIn.SUCCESS + info;
		});
		gateway.function("getntp", request -> settings.get("NTP"));
		gateway.function("setLocation", request -> {
			settings.put("LAT", request.query("lat"));
			settings.put("LONG", request.query("long"));
			return GatewayStandIn.SUCCESS;
		});
	}
}
