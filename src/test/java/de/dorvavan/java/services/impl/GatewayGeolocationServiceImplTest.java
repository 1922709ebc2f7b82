package de.dorvavan.java.services.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import de.dorvavan.java.services.GatewayAuthException;
import de.dorvavan.java.services.GatewayGeolocationService;
import de.dorvavan.java.services.GatewayGeolocationServiceFactory;

import java.util.Map;
import java.util.Set;

import org.junit.Test;

import standin.GatewayStandIn;
import standin.GeoSearchStandIn;

/** SetGatewayGeolocationDlg and GeolocationListDlg: read, search, pick and set a location. */
public class GatewayGeolocationServiceImplTest {

	@Test
	public void searchesAnAddressAndSetsTheGatewayThere() throws Exception {
		GatewayStandIn gateway = new GatewayStandIn("127.0.0.1", 0);
		GeoSearchStandIn search = new GeoSearchStandIn("127.0.0.6");
		try {
			GatewayGeolocationService service = GatewayGeolocationServiceFactory.getService();
			String address = "127.0.0.1:" + gateway.http().port();
			// A gateway with no location yet gives null rather than coordinates.
			assertNull(service.getGatewayGeolocation(address, ""));

			// Resolving turns the search result into a map from display name to coordinates. An
			// ambiguous query gives one entry per match.
			Map<String, double[]> found = service.resolveGeolocation(service.searchGeolocation("Springfield, United States"));
			assertEquals(Set.of("Springfield, Illinois, United States", "Springfield, Massachusetts, United States"), found.keySet());
			// a place south and west of zero comes back from the gateway with its signs
			double[] place = service.resolveGeolocation(service.searchGeolocation("santiago")).get("Santiago, Metropolitan Region, Chile");
			service.setGatewayGeolocation(address, place[0], place[1], "");
			// Compared within 0.001, so small rounding by the gateway still passes.
			assertArrayEquals(new double[] {-33.4, -70.6}, service.getGatewayGeolocation(address, ""), 0.001);

			try {
				service.getGatewayGeolocation(address, "wrong");
				fail();
			} catch (GatewayAuthException expected) {
			}
		} finally {
			gateway.stop();
			search.stop();
		}
	}
}
