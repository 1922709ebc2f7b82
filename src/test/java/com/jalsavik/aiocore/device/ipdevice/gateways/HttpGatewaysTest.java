/*
 * Tests the gateways that send plain HTTP requests. Each test builds one gateway with Gateways.at
 * on a local server's free port, sends commands and checks the exact request URIs, then polls
 * states and checks how the reply is mapped. Replies are fixed per path with reply or computed per
 * request with route. uris lists the recorded URIs in arrival order, so the indexes follow the
 * calls made in each test.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways;

import static com.jalsavik.aiocore.device.ipdevice.gateways.Gateways.at;
import static com.jalsavik.aiocore.device.ipdevice.gateways.Gateways.code;
import static com.jalsavik.aiocore.device.ipdevice.gateways.Gateways.command;
import static com.jalsavik.aiocore.device.ipdevice.gateways.Gateways.states;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalsavik.aiocore.UpdateStatesResultEvent;
import com.jalsavik.aiocore.transmission.http.HttpClientFactoryImpl;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;

import standin.HttpStandIn;

/** The gateways that send one HTTP GET per command: each against a stand-in of its device. */
public class HttpGatewaysTest {

	private final HttpStandIn device;
	private final HttpClientFactoryImpl http = new HttpClientFactoryImpl();

	public HttpGatewaysTest() throws Exception {
		device = new HttpStandIn("127.0.0.1", 0);
	}

	@After
	public void stop() {
		device.stop();
	}

	private List<String> uris() {
		return device.requests().stream().map(request -> request.uri).collect(Collectors.toList());
	}

	@Test
	public void veraLiteSetsTargetsAndReadsTheStatus() {
		// The status reply lists devices by id, each with named state variables. Status drives a
		// switch and LoadLevelStatus a dimmer.
		device.reply("/data_request", 200, "{\"devices\":[{\"id\":5,\"states\":[{\"variable\":\"Status\",\"value\":\"1\"}]},"
				+ "{\"id\":7,\"states\":[{\"variable\":\"LoadLevelStatus\",\"value\":\"40\"}]}]}");
		VeraLite vera = at(new VeraLite(http, null), "veralite", device.port());
		String switchPower = "urn:upnp-org:serviceId:SwitchPower1";
		assertTrue(vera.sendCommand(command("living.lamp.on", switchPower, "5", null)).success);
		// onTo40% becomes SetLoadLevelTarget with 40, while on becomes SetTarget with 1.
		assertTrue(vera.sendCommand(command("living.dimmer.onTo40%", "urn:upnp-org:serviceId:Dimming1", "7", null)).success);
		assertEquals("/data_request?id=lu_action&output_format=json&DeviceNum=5&serviceId=" + switchPower
				+ "&action=SetTarget&newTargetValue=1", uris().get(0));
		assertTrue(uris().get(1).endsWith("DeviceNum=7&serviceId=urn:upnp-org:serviceId:Dimming1"
				+ "&action=SetLoadLevelTarget&newLoadlevelTarget=40"));

		// One lu_status2 request serves all three queries. The ":Watts" sub-key matches no
		// variable, so it gives "?".
		UpdateStatesResultEvent event = vera.getStates(states("lamp", switchPower, "5", "",
				"dimmer", "urn:upnp-org:serviceId:Dimming1", "7", "", "lamp:Watts", switchPower, "5", ""));
		assertTrue(event.success);
		assertEquals("/data_request?id=lu_status2&output_format=json", uris().get(2));
		assertEquals("on", event.states.get("lamp"));
		assertEquals("40", event.states.get("dimmer"));
		assertEquals("?", event.states.get("lamp:Watts"));
	}

	@Test
	public void xs1SetsActuatorsAndReadsBothLists() {
		// The cmd parameter chooses between the sensor and the actuator list, and each reply is
		// wrapped in the data(...) callback.
		device.route("/control", request -> new HttpStandIn.Reply(200, request.query("cmd").equals("get_list_sensors")
				? "data({\"sensor\":[{\"value\":21.5}]})" : "data({\"actuator\":[{\"value\":0.0},{\"value\":50.0}]})"));
		XS1 xs1 = at(new XS1(http, null), "xs1", device.port());
		// The function 2 is sent as function=2, while 46 is sent as value=50.
		assertTrue(xs1.sendCommand(command("living.lamp.2", "XS1", "2", null)).success);
		assertTrue(xs1.sendCommand(command("living.lamp.46", "XS1", "2", null)).success);
		assertEquals("/control?callback=data&cmd=set_state_actuator&number=2&function=2", uris().get(0));
		assertEquals("/control?callback=data&cmd=set_state_actuator&number=2&value=50", uris().get(1));

		// "sensor" data reads the sensor list, and empty data reads the actuator list. Both are
		// indexed from 1 by address, so address 2 reads 50.0. Address 3 lies past the end and
		// gives no entry at all.
		UpdateStatesResultEvent event = xs1.getStates(states("lamp", "XS1", "2", "", "temp", "XS1", "1", "sensor",
				"none", "XS1", "3", ""));
		assertTrue(event.success);
		assertEquals("50.0", event.states.get("lamp"));
		assertEquals("21.5", event.states.get("temp"));
		assertNull(event.states.get("none"));
	}

	@Test
	public void mieleSendsActionsAndReadsTheNamedKey() {
		// A request with an action gets a bare acknowledgement; any other request gets the
		// device's key list.
		device.route("/homebus/device", request -> new HttpStandIn.Reply(200, request.query("action") != null ? "<ok/>"
				: "<device><information><key name=\"Gerätestatus\" value=\"Aus\"/><key name=\"Programm\" value=\"\"/>"
				+ "</information></device>"));
		Miele miele = at(new Miele(http, null), "miele", device.port());
		assertTrue(miele.sendCommand(command("kitchen.oven.start", "oven", "1234", null)).success);
		assertEquals("/homebus/device?type=oven&id=1234&action=start", uris().get(0));

		// Empty data reads the device status key. Data naming a key whose value is empty gives
		// "?".
		UpdateStatesResultEvent event = miele.getStates(states("oven", "oven", "1234", "",
				"program", "oven", "1234", "Programm"));
		// The poll adds a fixed language parameter ahead of type and id.
		assertEquals("/homebus/device?language=de_DE&type=oven&id=1234", uris().get(1));
		assertEquals("Aus", event.states.get("oven"));
		assertEquals("?", event.states.get("program"));
	}

	@Test
	public void syncoLivingLogsInWritesAndLogsOut() {
		// A write takes four requests in order: login for a session id, a datapoint description
		// for the limits, the write itself, then logout.
		device.reply("/api/auth/login.json", 200, "{\"Result\":{\"Success\":\"true\"},\"SessionId\":\"S1\"}");
		device.reply("/api/menutree/datapoint_desc.json", 200, "{\"Result\":{\"Success\":\"true\"},\"Description\":"
				+ "{\"Value\":\"20.0\",\"Min\":\"5\",\"Max\":\"30\",\"Step\":\"0.5\",\"Boxes\":[{\"Significance\":\"2\","
				+ "\"IsActive\":\"true\",\"TextOpt0\":\"a\",\"TextOpt1\":\"b\"}]}}");
		device.reply("/api/menutree/write_datapoint.json", 200, "{\"Result\":{\"Success\":\"true\"}}");
		device.reply("/api/auth/logout.json", 200, "{\"Result\":{\"Success\":\"true\"}}");
		SyncoLiving synco = at(new SyncoLiving(http, null), "sl", device.port());
		// The space in the user name is form-encoded as '+'. Credentials travel in the query
		// rather than in an Authorization header.
		synco.user = "ad min";
		assertTrue(synco.sendCommand(command("living.heating.onTo50%", "SL", "00FD:17", "Numeric")).success);
		assertEquals("/api/auth/login.json?user=ad+min&pwd=", uris().get(0));
		assertEquals("/api/menutree/datapoint_desc.json?SessionId=S1&SerialNumber=00FD&Id=17", uris().get(1));
		// onTo50% is mapped into the described range: 5 + 50% × (30 − 5) = 17.5, which also lies
		// on the 0.5 step.
		assertEquals("/api/menutree/write_datapoint.json?SessionId=S1&Id=17&Type=Numeric&Value=17.5&IsValid=true", uris().get(2));
		assertEquals("/api/auth/logout.json?SessionId=S1", uris().get(3));
		assertNull(device.requests().get(0).header("Authorization"));

		UpdateStatesResultEvent event = synco.getStates(states("heating", "SL", "00FD:17", "Numeric",
				"window:2", "SL", "00FD:18", "CheckBox"));
		assertTrue(event.success);
		assertEquals("20.0", event.states.get("heating"));
		// The ":2" suffix matches the box whose Significance is 2, and that box is active, so it
		// reads on.
		assertEquals("on", event.states.get("window:2"));

		int sent = uris().size();
		// A failed login stops the command after that one request, with no description, write or
		// logout.
		device.reply("/api/auth/login.json", 200, "{\"Result\":{\"Success\":\"false\"}}");
		assertFalse(synco.sendCommand(command("living.heating.up", "SL", "00FD:17", "Numeric")).success);
		assertEquals(sent + 1, uris().size());
	}

	@Test
	public void redEyeAndT10SendTheirRequestAndIgnoreTheAnswer() {
		// Every path answers 500, and both gateways still count the sent request as a success.
		device.reply("/", 500, "busy");
		RedEye redEye = at(new RedEye(http, null), "redeye", 0);
		// The port is carried inside ipAddress, while the port field stays 0.
		redEye.ipAddress = "127.0.0.1:" + device.port();
		assertTrue(redEye.sendCommand(code("living.tv.power", "1004")).success);
		assertEquals("/cgi-bin/play_iph.sh?/devicedata/1004", uris().get(0));
		// Without a code set, the command fails.
		assertFalse(redEye.sendCommand(command("living.tv.power", "CODE", "", "tv")).success);

		T10 t10 = at(new T10(http, null), "t10", device.port());
		// With system 2, the address "1.2.3" is sent as hc1=1, addr=3 and hc2=2, and 45% is sent
		// as value 8. System 1 with address "4" is sent as hc1=0 and addr=0, and on is sent as
		// 255.
		assertTrue(t10.sendCommand(command("hall.lamp.45%", "2", "1.2.3", null)).success);
		assertTrue(t10.sendCommand(command("hall.socket.on", "1", "4", null)).success);
		assertEquals("/send?system=2&hc1=1&addr=3&value=8&hc2=2", uris().get(1));
		assertEquals("/send?system=1&hc1=0&addr=0&value=255", uris().get(2));
		// Only a refused connection makes a send fail.
		device.stop();
		assertFalse(t10.sendCommand(command("hall.socket.on", "1", "4", null)).success);
	}
}
