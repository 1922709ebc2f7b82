/*
 * Checks how BasicCommandHandler routes a command string. IP devices are reached at their address,
 * plain URLs go through the HTTP device, cam: commands go to a cam, and devices behind a gateway
 * get their code from the code provider. It also checks how state requests are grouped into one
 * task per gateway. The providers are backed by maps the tests fill. The executor runs sends at
 * once on the calling thread, so results is filled before sendCommand returns, while state tasks
 * are only collected.
 */
package com.jalsavik.aiocore.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.jalsavik.aiocore.Command;
import com.jalsavik.aiocore.ExecuteCommandResultEvent;
import com.jalsavik.aiocore.UpdateStatesResultEvent;
import com.jalsavik.aiocore.device.Device;
import com.jalsavik.aiocore.device.DeviceInfo;
import com.jalsavik.aiocore.device.ipdevice.gateways.AIOGateway;
import com.jalsavik.aiocore.device.ipdevice.gateways.Gateway;
import com.jalsavik.aiocore.device.ipdevice.gateways.IRTrans;
import com.jalsavik.aiocore.device.ipdevice.httpdevice.HttpDevice;
import com.jalsavik.aiocore.device.ipdevice.httpdevice.HttpGetDevice;
import com.jalsavik.aiocore.device.ipdevice.httpdevice.cams.AxisCam;
import com.jalsavik.aiocore.device.ipdevice.httpdevice.cams.Cam;
import com.jalsavik.aiocore.transmission.http.HttpClientFactoryImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import standin.GatewayStandIn;
import standin.HttpStandIn;

public class BasicCommandHandlerTest {

	/**
	 * One local HTTP server answers ok on every path and serves each IP device, URL and cam in the
	 * tests.
	 */
	private final HttpStandIn device = new HttpStandIn("127.0.0.1", 0).reply("/", 200, "ok");
	private final GatewayStandIn home = new GatewayStandIn("127.0.0.1", 0);
	private final Map<String, Device> devices = new HashMap<>();
	private final Map<String, Gateway> gateways = new HashMap<>();
	private final Map<String, Cam> cams = new HashMap<>();
	private final List<ExecuteCommandResultEvent> results = new ArrayList<>();
	private final List<GetStatesTask> stateTasks = new ArrayList<>();
	private UpdateStatesResultEvent stateError;

	/**
	 * Devices are found under the key location.device. The code provider joins data and function
	 * with a dash, and makes an RGB program by prefixing C, so each expected gateway query can be
	 * worked out by hand.
	 */
	private final BasicCommandHandler handler = new BasicCommandHandler(new BasicCommandHandler.DeviceProvider() {
		public Cam getCam(String camId) {
			return cams.get(camId);
		}

		public Device getDevice(String location, String device) {
			return devices.get(location + "." + device);
		}

		public Gateway getGateway(String gatewayName) {
			return gateways.get(gatewayName);
		}

		public HttpDevice getHttpDevice() {
			HttpDevice http = new HttpDevice(new HttpClientFactoryImpl(), null);
			http.user = "";
			http.password = "";
			return http;
		}
	}, new BasicCommandHandler.CommandCodeProvider() {
		public String getCode(String data, String function) {
			return data + "-" + function;
		}

		public String getRGBProgram(String function) {
			return "C" + function;
		}
	}, new BasicCommandHandler.BasicCommandExecutor() {
		public void executeSendCommand(SendCommandTask task) {
			task.getCommandCallback().onFinishExecuteCommand(task.getDevice().sendCommand(task.getCommand()));
		}

		public void executeGetStates(GetStatesTask task) {
			stateTasks.add(task);
		}
	});

	/**
	 * The gateway server answers Send2 and SendSC. home is an AIOGateway on that server's port. ir
	 * is an IRTrans with no address, and it is used only where no request should reach it.
	 */
	public BasicCommandHandlerTest() throws Exception {
		home.function("Send2", request -> GatewayStandIn.SUCCESS);
		home.function("SendSC", request -> GatewayStandIn.SUCCESS);
		AIOGateway gateway = new AIOGateway(new HttpClientFactoryImpl(), null);
		gateway.ipAddress = "127.0.0.1";
		gateway.port = String.valueOf(home.http().port());
		gateways.put("home", gateway);
		gateways.put("ir", new IRTrans(null, null));
	}

	@After
	public void stop() {
		device.stop();
		home.stop();
	}

	/**
	 * The result is read by index 0, which holds only because the executor calls back
	 * synchronously. A send that calls back nothing throws here.
	 */
	private ExecuteCommandResultEvent send(String command) {
		results.clear();
		handler.sendCommand(new Command(command, false), results::add, null);
		return results.get(0);
	}

	/**
	 * Builds a bare Device that names its gateway, type, data and address; the handler has to
	 * resolve the gateway itself.
	 */
	private static Device behind(String gateway, String type, String data, String address) {
		Device device = new Device();
		device.gateway = gateway;
		device.type = type;
		device.data = data;
		device.address = address;
		return device;
	}

	@Test
	public void sendsToAnIpDeviceAtItsAddress() {
		HttpGetDevice tv = new HttpGetDevice(new HttpClientFactoryImpl(), null);
		DeviceInfo info = new DeviceInfo();
		info.controlUrl = "/key?%@";
		info.putKey("on", "POWER");
		tv.setDeviceInfo(info);
		tv.user = "";
		tv.password = "";
		// The address carries host and port together, with no separate ipAddress or port.
		tv.address = "127.0.0.1:" + device.port();
		devices.put("living.tv", tv);
		assertTrue(send("living.tv.on").success);
		assertEquals("/key?POWER", device.requests().get(0).uri);
		// A full URL is not a location.device.function command. It goes through the HttpDevice
		// from getHttpDevice, as a GET for /scene.
		assertTrue(send("http://127.0.0.1:" + device.port() + "/scene").success);
		assertEquals("/scene", device.requests().get(1).uri);
	}

	@Test
	public void sendsACamMoveToTheCam() {
		AxisCam cam = new AxisCam(new HttpClientFactoryImpl(), null);
		cam.ipAddress = "127.0.0.1";
		cam.port = String.valueOf(device.port());
		cams.put("door", cam);
		// cam:door.left looks up the cam door and sends the move left. Since garden is not in the
		// map, that send fails.
		assertTrue(send("cam:door.left").success);
		assertEquals("left", device.requests().get(0).query("move"));
		assertFalse(send("cam:garden.left").success);
	}

	@Test
	public void fillsTheCodeOfADeviceBehindAGateway() {
		// For type CODE, getCode gets data remote1 and function on, so the gateway is asked for
		// remote1-on. The address IR:01 gives the query ir=01.
		devices.put("living.lamp", behind("home", "CODE", "remote1", "IR:01"));
		devices.put("living.strip", behind("home", "ML", "", "05"));
		assertTrue(send("living.lamp.on").success);
		HttpStandIn.Request request = home.http().requests().get(0);
		assertEquals("remote1-on", request.query("code"));
		assertEquals("01", request.query("ir"));
		// For type ML, the function P12 reaches getRGBProgram as 12, since the result is C12 and
		// not CP12.
		assertTrue(send("living.strip.P12").success);
		assertEquals("C12", home.http().requests().get(1).query("data"));
	}

	@Test
	public void reportsWhatItCannotRoute() {
		// Each routing failure carries its own error text: unknown device, unknown gateway, a type
		// the handler cannot execute, and a command with only two parts.
		assertEquals("can not find device", send("living.radio.on").error);
		devices.put("living.fan", behind("attic", "CODE", "fan", "IR:01"));
		assertEquals("can not find gateway", send("living.fan.on").error);
		devices.put("living.var", behind(null, "INT", "", ""));
		assertEquals("device do not support execute command", send("living.var.on").error);
		assertEquals("do not support this command type", send("tv.on").error);
	}

	@Test
	public void groupsStatesByTheirGateway() {
		devices.put("living.lamp", behind("home", "FS20", "", "1111"));
		devices.put("hall.shutter", behind("home", "IN", "", "22"));
		devices.put("hall.tv", behind("ir", "CODE", "tv", "IR:01"));
		// hall.shutter:3 names the device hall.shutter with channel 3. cellar.pump is unknown, and
		// hall.tv sits behind the IRTrans gateway. Only the two states behind home form the single
		// task.
		handler.getStates(new HashSet<>(Arrays.asList("living.lamp", "hall.shutter:3", "hall.tv", "cellar.pump")), null);
		assertEquals(1, stateTasks.size());
		assertSame(gateways.get("home"), stateTasks.get(0).getDevice());
		Map<String, Map<String, String>> byName = new HashMap<>();
		for (Map<String, String> state : stateTasks.get(0).getStateDevices())
			byName.put(state.get("stateDevice"), state);
		assertEquals("1111", byName.get("living.lamp").get("address"));
		assertEquals("3", byName.get("hall.shutter:3").get("channel"));
		assertEquals("IN", byName.get("hall.shutter:3").get("type"));

		// A set whose only state is behind the IRTrans gateway yields no task, and the callback
		// gets this error instead.
		handler.getStates(new HashSet<>(Arrays.asList("hall.tv")), event -> stateError = event);
		assertEquals("do not find gateways for these states", stateError.error);
	}
}
