package de.dorvavan.java.services.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalsavik.aiocore.taskmanager.ServerSIDHandlerFactory;

import de.dorvavan.java.services.GatewayAuthException;
import de.dorvavan.java.services.GatewaySettingService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import standin.GatewayStandIn;
import standin.SidServerStandIn;

/** The NTP, Kopp frequency and system ID dialogs, through the calls they make. */
public class GatewaySettingServiceImplTest {

	private final GatewaySettingService service = new GatewaySettingServiceImpl();
	private final GatewayStandIn gateway;
	private final String address;

	public GatewaySettingServiceImplTest() throws Exception {
		gateway = new GatewayStandIn("127.0.0.1", 0);
		gateway.settings.put("password", "user1");
		address = "127.0.0.1:" + gateway.http().port();
	}

	@After
	public void stop() {
		gateway.stop();
	}

	@Test
	public void setsTheNtpServer() throws Exception {
		assertEquals("216.239.35.0", service.getNTPServer(address, "user1"));
		assertTrue(service.setNTPServer(address, "user1", "192.0.2.5"));
		assertEquals("192.0.2.5", service.getNTPServer(address, "user1"));
		try {
			// A wrong password must raise GatewayAuthException rather than return a value.
			service.getNTPServer(address, "wrong");
			fail();
		} catch (GatewayAuthException expected) {
		}
	}

	@Test
	public void setsTheKoppFrequency() throws Exception {
		// "00" is the initial value; writing "05" must change what the next read returns.
		assertEquals("00", service.getKoppFreq(address, "user1"));
		service.setKoppFreq(address, "user1", "05");
		assertEquals("05", service.getKoppFreq(address, "user1"));
	}

	@Test
	public void writesANewSystemIdFromTheServer() throws Exception {
		SidServerStandIn server = new SidServerStandIn("127.0.0.3", 80);
		try {
			String reply = ServerSIDHandlerFactory.getHandler(null).getNewSID("sid-server.example");
			assertTrue(reply.startsWith("{XC_SUC}"));
			// The server's token is taken from the JSON after the {XC_SUC} prefix and upper-cased.
			// Reading it back from the gateway must return exactly that form.
			String sid = new JSONObject(reply.substring(8)).getString("TOKEN").toUpperCase();
			assertTrue(service.setSystemID(address, "user1", sid));
			assertEquals(sid, service.getSystemID(address, "user1"));
		} finally {
			server.stop();
		}
	}
}
