/*
 * Runs GatewayDiscoveryService over loopback against two GatewayStandIn devices, recording
 * discovery, update and auth-error callbacks as kind/gateway pairs in one queue. Every test starts
 * the shared service from the factory with an empty MAC list and this instance as its listener,
 * then waits with await() for the event it needs. After a secure login, the admin password is
 * remembered by the service and reused for later settings saves. A MAC already on the service's
 * list shows up again as an "update", and after clearMacList as a "found".
 */
package de.dorvavan.java.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.dorvavan.java.services.event.AuthErrorEvent;
import de.dorvavan.java.services.event.GatewayDiscoveryEvent;
import de.dorvavan.java.services.event.GatewayErrorEvent;
import de.dorvavan.java.services.listener.GatewayDiscoveryListener;
import de.dorvavan.message.Gateway;
import de.dorvavan.model.UTCTime;

import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.GatewayStandIn;

/** The jobs of the main window and its tabs, through the discovery service as they call it. */
public class GatewayDiscoveryServiceTest implements GatewayDiscoveryListener {

	/**
	 * MAC belongs to the first gateway (its found event carries that gateway's address), and
	 * OTHER_MAC to the second.
	 */
	private static final String MAC = "00-50-C2-00-00-14";
	private static final String OTHER_MAC = "00-50-C2-00-00-15";

	/**
	 * Each entry is {kind, Gateway}, with kind "found", "update" or "auth".
	 */
	private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
	private GatewayStandIn gateway;
	private GatewayStandIn other;
	private GatewayDiscoveryService service;

	/**
	 * Runs once before any test, so every discovery broadcast goes to the loopback broadcast
	 * address.
	 */
	@BeforeClass
	public static void loopback() {
		System.setProperty("broadcast.address", "127.255.255.255");
	}

	@Before
	public void start() throws Exception {
		gateway = new GatewayStandIn("127.0.0.20", 0);
		// The user password the first gateway answers with after a secure login.
		gateway.settings.put("password", "user1");
		other = new GatewayStandIn("127.0.0.21", 0);
		// The factory hands out a shared service, so its MAC list is cleared to make the gateways
		// come back as "found" events in this test.
		service = GatewayDiscoveryServiceFactory.getService();
		service.clearMacList();
		service.addListener(this);
		service.startService();
	}

	@After
	public void stop() {
		// Stops the service and detaches this listener before the gateways stop, so no callback
		// arrives for a torn-down test.
		service.stopService();
		service.removeListener(this);
		gateway.stop();
		other.stop();
	}

	@Test
	public void findsTheGatewaysWhenStartedAndOnRefresh() throws Exception {
		// A plain discovery answer has name, address and time zone, but an empty password until a
		// secure login.
		Gateway found = await("found", MAC);
		assertEquals("Gateway 20", found.getName());
		assertEquals("127.0.0.20", found.getIpAddress());
		assertEquals("UTC+01:00", found.getUTCTime().getUTC());
		assertEquals("", found.getPassword());
		assertNotNull(await("found", OTHER_MAC));

		// Clearing the events and the MAC list before refreshing makes the second gateway report
		// as "found" again, not as "update".
		events.clear();
		service.clearMacList();
		service.discoveryGateways();
		assertNotNull(await("found", OTHER_MAC));
	}

	@Test
	public void logsInWithTheAdminPasswordOnly() throws Exception {
		Gateway found = await("found", MAC);
		// A wrong admin password yields an auth event. Its Gateway holds only the MAC, so the
		// null-MAC await accepts it and the MAC is compared ignoring case.
		service.getSecureGatewayData(found.getIncomeSocket(), MAC, "wrong");
		assertTrue(MAC.equalsIgnoreCase(await("auth", (String) null).getMacAddress()));

		service.getSecureGatewayData(found.getIncomeSocket(), MAC, "admin");
		// A correct login brings an update holding the admin password and the user password, and
		// the service keeps the admin password for later saves.
		Gateway secure = await("update", gateway -> MAC.equals(gateway.getMacAddress()) && "admin".equals(gateway.getAdminPassword()));
		assertEquals("user1", secure.getPassword());
		assertEquals("admin", service.getAdminPassword());
	}

	@Test
	public void savesTheSettingsOfEachTab() throws Exception {
		Gateway found = await("found", MAC);
		service.getSecureGatewayData(found.getIncomeSocket(), MAC, "admin");
		await("update", gateway -> "admin".equals(gateway.getAdminPassword()));

		// General and Network tabs, as GeneralTab builds the time zone
		String tz = UTCTime.parseFromBinString("000" + UTCTime.getBinFromUTC("UTC-05:00")).getHexFormat();
		// Settings go as newline-terminated KEY:value lines, and each save is confirmed by the
		// update that carries the new value.
		service.setGatewaySettings(found.getIncomeSocket(), MAC, service.getAdminPassword(),
				"NAME:Kitchen\nTZ:" + tz + "\nIP:127.0.0.12\nDNS:127.0.0.53\nGW:127.0.0.254\nSN:255.255.0.0\n");
		await("update", gateway -> "Kitchen".equals(gateway.getName()));
		// Advanced tab: user password and RF mode, then the admin password
		service.setGatewaySettings(found.getIncomeSocket(), MAC, service.getAdminPassword(), "UPWD:user2\nRFM:03\n");
		await("update", gateway -> "user2".equals(gateway.getPassword()));
		// After APWD the service holds the new admin password, so later saves through
		// getAdminPassword use it.
		service.setGatewaySettings(found.getIncomeSocket(), MAC, service.getAdminPassword(), "APWD:admin2\n");
		await("update", gateway -> "admin2".equals(gateway.getAdminPassword()));
		assertEquals("admin2", service.getAdminPassword());

		// Without clearMacList, the refresh reports the known gateway as an "update".
		events.clear();
		service.discoveryGateways();
		Gateway refreshed = await("update", MAC);
		assertEquals("Kitchen", refreshed.getName());
		assertEquals("UTC-05:00", refreshed.getUTCTime().getUTC());
		assertFalse(refreshed.getUTCTime().isDaylightSaving());
		assertEquals("127.0.0.12", refreshed.getIpAddress());
		assertEquals("127.0.0.53", refreshed.getDnsServer());
		assertEquals("127.0.0.254", refreshed.getGateway());
		assertEquals("255.255.0.0", refreshed.getSubMask());
		assertEquals(Gateway.RF868Mode.FREE_CONTROL, refreshed.getRf868Mode());

		// the secure read after a save (NetworkTab) brings the new user password
		service.sendGetMessage(refreshed);
		await("update", gateway -> MAC.equals(gateway.getMacAddress()) && "user2".equals(gateway.getPassword()));

		// a save with the old admin password changes nothing
		service.setGatewaySettings(found.getIncomeSocket(), MAC, "admin", "NAME:Hall\n");
		await("auth", (String) null);
		assertEquals("admin2", service.getAdminPassword());
		events.clear();
		service.discoveryGateways();
		assertEquals("Kitchen", await("update", MAC).getName());
	}

	@Test
	public void readsAndSavesTheRFFrequenciesOfAGatewayThatHasThem() throws Exception {
		Gateway found = await("found", MAC);
		// Before RFS is set, the gateway reports no RF frequency.
		assertNull(found.getRFfrequency());

		// RFS "10" is read back as F433.
		gateway.settings.put("RFS", "10");
		service.getSecureGatewayData(found.getIncomeSocket(), MAC, "admin");
		Gateway secure = await("update", MAC);
		assertEquals(Gateway.RFfrequency.F433, secure.getRFfrequency());

		// Additional Setting tab: Save with only 868 MHz ticked
		service.setRFSettings(secure, "01");
		assertEquals(Gateway.RFfrequency.F868, await("update", MAC).getRFfrequency());
		assertEquals("01", gateway.settings.get("RFS"));
	}

	@Test
	public void refusesAFeatureKeyAndSetsTheKeeLoqKey() throws Exception {
		Gateway found = await("found", MAC);
		// Host and port of the gateway's HTTP side, which the feature key and KeeLoq calls use.
		String address = "127.0.0.20:" + gateway.http().port();
		InetAddress local = found.getIncomeSocket().getLocalAddress();
		// The feature key is refused (false). The KeeLoq id and key are accepted and stored
		// unchanged.
		assertFalse(service.sendSetFeatureKey(address, local, "0123456789ABCDEF"));
		assertTrue(service.sendSetKeeLoq(address, local, "1A2B3C", "00112233445566778899AABBCCDDEEFF"));
		assertEquals("1A2B3C", gateway.settings.get("KLID"));
		assertEquals("00112233445566778899AABBCCDDEEFF", gateway.settings.get("KLKEY"));
	}

	@Test
	public void suggestsAFreeAddressOfTheGatewaysNetwork() throws Exception {
		Gateway found = await("found", MAC);
		BlockingQueue<Object> result = new LinkedBlockingQueue<>();
		SuggestIPObtainService.Callback callback = new SuggestIPObtainService.Callback() {
			public void onSuccess(Gateway suggested) {
				result.add(suggested);
			}

			public void onFailure(String reason) {
				result.add(reason);
			}
		};
		// Suggests a free address on the gateway's network within 2000 ms. The answer comes
		// through the callback, not as a return value.
		new SuggestIPObtainService().getSuggestIPAddress(found.getIncomeSocket().getLocalAddress(), MAC, 2000, callback);
		Gateway suggested = (Gateway) result.poll(3, TimeUnit.SECONDS);
		assertEquals("127.0.0.100", suggested.getIpAddress());
		assertEquals("255.255.255.0", suggested.getSubMask());
		assertEquals("127.0.0.1", suggested.getGateway());
		assertEquals("127.0.0.1", suggested.getDnsServer());

		// An unknown MAC with a 300 ms limit ends in onFailure with a reason string.
		new SuggestIPObtainService().getSuggestIPAddress(found.getIncomeSocket().getLocalAddress(), "00-00-00-00-00-00", 300, callback);
		assertTrue(result.poll(3, TimeUnit.SECONDS) instanceof String);
	}

	private Gateway await(String kind, String mac) throws InterruptedException {
		// A null MAC matches any gateway, which is how auth events, holding only a MAC, are
		// awaited.
		return await(kind, gateway -> mac == null || mac.equals(gateway.getMacAddress()));
	}

	/** @return the gateway of the next matching event of the kind (for "auth", a Gateway holding the MAC) */
	private Gateway await(String kind, Predicate<Gateway> match) throws InterruptedException {
		// One 3-second deadline covers the whole wait. Each poll gets only the time left, and
		// events that do not match are dropped.
		long end = System.currentTimeMillis() + 3000;
		Object[] event;
		while ((event = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
			if (kind.equals(event[0]) && match.test((Gateway) event[1]))
				return (Gateway) event[1];
		}
		// fail throws, so the return after it is never reached.
		fail("no matching " + kind + " event");
		return null;
	}

	@Override
	public void onGatewayFound(GatewayDiscoveryEvent event) {
		events.add(new Object[] { "found", event.getGateway() });
	}

	@Override
	public void onGatewayUpdate(GatewayDiscoveryEvent event) {
		events.add(new Object[] { "update", event.getGateway() });
	}

	@Override
	public void onError(GatewayErrorEvent event) {
	}

	@Override
	public void onAuthError(AuthErrorEvent event) {
		// An auth error carries only a MAC, so it is wrapped in a Gateway to share the queue with
		// the other events.
		Gateway gateway = new Gateway();
		gateway.setMacAddress(event.getMacAddress());
		events.add(new Object[] { "auth", gateway });
	}
}
