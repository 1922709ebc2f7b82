package de.dorvavan.java.services.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.dorvavan.java.services.GatewayHttpService;
import de.dorvavan.java.services.httptransmission.GCTHttpclient;
import de.dorvavan.message.Gateway;

import java.net.InetAddress;

import org.json.JSONArray;
import org.junit.Test;

import standin.GatewayStandIn;

/** The Advanced tab's LED colour and the Debug tab's dumps. */
public class GatewayHttpServiceImplTest {

	@Test
	public void setsTheLedAndDumpsTheGateway() throws Exception {
		GatewayStandIn standIn = new GatewayStandIn("127.0.0.1", 0);
		try {
			Gateway gateway = new Gateway();
			String address = "127.0.0.1:" + standIn.http().port();
			gateway.setIpAddress(address);
			gateway.setPassword("");
			GatewayHttpService service = new GatewayHttpServiceImpl();
			service.setLed(Gateway.GatewayLedColor.resolveString("blue"), gateway);
			String states = "";
			// Polls up to 40 times, 50 ms apart (about two seconds), in case the LED state shows
			// up only after setLed returns.
			for (int i = 0; i < 40 && !states.contains("RGB"); i++, Thread.sleep(50))
				states = service.getStates(gateway);
			// substring(8) skips the eight-character {XC_SUC} prefix before the JSON array is
			// parsed.
			assertEquals("02", new JSONArray(states.substring(8)).getJSONObject(0).getString("state"));
			assertTrue(service.getSI(gateway).startsWith("{XC_SUC}{"));

			GCTHttpclient client = new GCTHttpclient();
			InetAddress local = InetAddress.getByName("127.0.0.1");
			client.sendGetRequest("http://" + address + "/command?XC_FNC=AddGroup&id=01&active=1&triggerIDs=&actionIDs=", local);
			assertTrue(service.getAll(gateway).contains("Group"));
		} finally {
			standIn.stop();
		}
	}
}
