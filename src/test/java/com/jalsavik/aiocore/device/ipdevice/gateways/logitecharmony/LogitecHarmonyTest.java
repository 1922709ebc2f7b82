package com.jalsavik.aiocore.device.ipdevice.gateways.logitecharmony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalsavik.aiocore.Command;
import com.jalsavik.aiocore.device.Device;
import com.jalsavik.aiocore.device.ipdevice.gateways.logitecharmony.config.HarmonyActivity;
import com.jalsavik.aiocore.device.ipdevice.gateways.logitecharmony.config.HarmonyConfig;
import com.jalsavik.aiocore.device.ipdevice.gateways.logitecharmony.config.HarmonyConfigException;
import com.jalsavik.aiocore.device.ipdevice.gateways.logitecharmony.config.HarmonyDevice;
import com.jalsavik.aiocore.transmission.http.HttpClientFactoryImpl;
import com.jalsavik.aiocore.transmission.tcp.TcpClientFactoryImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.HttpStandIn;
import standin.HubStandIn;

public class LogitecHarmonyTest {

	/**
	 * Both the hub and the gateway use this token; changing gateway.token breaks pairing and
	 * sending.
	 */
	private static final String TOKEN = "user-token";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final HubStandIn hub;
	private final LogitecHarmony gateway;

	public LogitecHarmonyTest() throws Exception {
		hub = new HubStandIn("127.0.0.1", TOKEN);
		// as the device resolver builds it for type "harmony", with the token of its bean
		gateway = new LogitecHarmony(new HttpClientFactoryImpl(), new TcpClientFactoryImpl(), null);
		gateway.ipAddress = "127.0.0.1";
		gateway.type = LogitecHarmony.TypeName;
		gateway.token = TOKEN;
	}

	@After
	public void stop() throws Exception {
		hub.stop();
	}

	/**
	 * Builds a device with the given type and address under gateway "hub", attaches the code to
	 * the command and returns only the success flag.
	 */
	private boolean send(String type, String address, String code) {
		Device device = new Device();
		device.type = type;
		device.address = address;
		device.gateway = "hub";
		Command command = new Command("room.hub.key", false);
		command.putParameter(Command.PARAMETER_DEVICE, device);
		command.setCode(code);
		return gateway.sendCommand(command).success;
	}

	private HarmonyConfig config(File localTemplates) throws HarmonyConfigException {
		return gateway.getHarmonyConfig("127.0.0.1", "user", "secret", TOKEN, localTemplates);
	}

	@Test
	public void readsTheConfigurationAndSendsItsCommands() throws Exception {
		HarmonyConfig config = config(new File(folder.getRoot(), "templates"));
		HarmonyDevice tv = config.getDevices().get(0);
		assertEquals("Living Room TV", tv.getName());
		assertEquals("tv", tv.getTpls());
		// Compared as a list, so the commands must keep the order the hub reports them in.
		assertEquals(Arrays.asList("powerOn", "powerOff", "volumeUp", "mute"), new ArrayList<>(tv.getCommands().keySet()));
		HarmonyDevice receiver = config.getDevices().get(1);
		assertEquals("avr", receiver.getTpls());
		assertTrue(receiver.getCommands().containsKey("InputTuner"));
		HarmonyActivity radio = config.getActivities().get(1);
		assertEquals("Listen to Radio", radio.getName());

		assertTrue(send("CODE", "", tv.getCommands().get("powerOn")));
		// One command becomes a press and then a release for device 10001.
		assertEquals(Arrays.asList("10001 PowerOn press", "10001 PowerOn release"), hub.keys());
		// A device of type activity, with the activity id as its address, starts that activity
		// without any code.
		assertTrue(send("activity", radio.getId(), null));
		assertEquals(radio.getId(), hub.activity());
	}

	@Test
	public void takesTemplatesFromTheServerThenFromItsLocalCopy() throws Exception {
		File local = new File(folder.getRoot(), "templates");
		// The template request goes to this fixed address on port 80 and carries id=apiharmonytpl.
		// The reply is {XC_SUC} followed by a JSON array.
		HttpStandIn server = new HttpStandIn("127.0.0.4", 80).reply("/api.php", 200,
				"{XC_SUC}[{\"id\":\"television\",\"tpls\":\"tv,media\"}]");
		try {
			assertEquals("tv,media", config(local).getDevices().get(0).getTpls());
			assertEquals("apiharmonytpl", server.requests().get(0).query("id"));
		} finally {
			// Stopped in finally so the port is freed even when an assertion fails.
			server.stop();
		}
		// With the server stopped, the templates come from the local copy saved by the first read.
		// That copy holds only the television entry, so the second device gets "".
		HarmonyConfig config = config(local);
		assertEquals("tv,media", config.getDevices().get(0).getTpls());
		assertEquals("", config.getDevices().get(1).getTpls());
	}

	@Test
	public void failsWithoutCodeOrWithAWrongToken() throws Exception {
		assertFalse(send("CODE", "", null));
		gateway.token = "other";
		// A wrong token makes sending fail.
		assertFalse(send("CODE", "", "{\"command\"::\"Mute\"}"));
		try {
			gateway.getHarmonyConfig("127.0.0.1", "user", "secret", "other", new File(folder.getRoot(), "templates"));
			fail("paired with a wrong token");
		} catch (HarmonyConfigException expected) {
		}
		// None of the failing calls reached the hub as a key press.
		assertTrue(hub.keys().isEmpty());
	}
}
