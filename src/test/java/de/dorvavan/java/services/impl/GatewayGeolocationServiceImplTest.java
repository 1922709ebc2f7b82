package de.dorvavan.java.services.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import de.dorvavan.java.services.GatewayGeolocationService;
import de.dorvavan.java.services.GatewayGeolocationServiceFactory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

import standin.HttpStandIn;

public class GatewayGeolocationServiceImplTest {

	@Test
	public void aNegativeLocationComesBackWithItsSign() throws Exception {
		Map<String, String> location = new HashMap<>();
		HttpStandIn gateway = new HttpStandIn("127.0.0.1", 0).route("/command", request -> {
			if ("setLocation".equals(request.query("XC_FNC"))) {
				location.put("LAT", request.query("lat"));
				location.put("LONG", request.query("long"));
			}
			return new HttpStandIn.Reply(200, "{XC_SUC}" + new JSONObject(location));
		});
		try {
			GatewayGeolocationService service = GatewayGeolocationServiceFactory.getService();
			String address = "127.0.0.1:" + gateway.port();
			service.setGatewayGeolocation(address, -33.8, -70.6, "pw");
			assertEquals("FEAE", location.get("LAT"));
			assertArrayEquals(new double[] {-33.8, -70.6}, service.getGatewayGeolocation(address, "pw"), 0.001);
		} finally {
			gateway.stop();
		}
	}
}
