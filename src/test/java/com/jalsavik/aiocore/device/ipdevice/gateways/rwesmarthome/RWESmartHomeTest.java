package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalsavik.aiocore.Command;
import com.jalsavik.aiocore.UpdateStatesResultEvent;
import com.jalsavik.aiocore.device.Device;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.simpleframework.xml.core.Persister;

import standin.CentralUnitStandIn;
import standin.HttpStandIn;

public class RWESmartHomeTest {

	/**
	 * A fixed address rather than a free port, because gateway() sets port 443.
	 */
	private static final String HOST = "127.0.0.10";

	private CentralUnitStandIn unit;

	@Before
	public void start() throws Exception {
		unit = new CentralUnitStandIn(HOST);
		unit.users.put("admin", "secret");
		unit.location("LOC1", "Kitchen");
		// Arguments are type, physical id, location id, name and the initial state XML.
		unit.device("SwitchActuator", "P1", "LOC1", "Lamp", "<LogicalDeviceState xsi:type='SwitchActuatorState' LID='L1' IsOn='false'/>");
		unit.device("DimmerActuator", "P2", "LOC1", "Spot", "<LogicalDeviceState xsi:type='DimmerActuatorState' LID='L2' DmLvl='0'/>");
		unit.device("RollerShutterActuator", "P3", "LOC1", "Blind",
				"<LogicalDeviceState xsi:type='RollerShutterActuatorState' LID='L3'><ShutterLevel>0</ShutterLevel></LogicalDeviceState>");
		unit.device("AlarmActuator", "P4", "LOC1", "Siren",
				"<LogicalDeviceState xsi:type='AlarmActuatorState' LID='L4'><IsOn>false</IsOn></LogicalDeviceState>");
		unit.device("RoomTemperatureActuator", "P5", "LOC1", "Heating",
				"<LogicalDeviceState xsi:type='RoomTemperatureActuatorState' LID='L5' PtTmp='20.0' OpnMd='auto' WRAc='false'/>");
		unit.device("GenericActuator", "P6", "LOC1", "Display", "<LogicalDeviceState xsi:type='GenericDeviceState' LID='L6'>"
				+ "<Ppts><Ppt xsi:type='StringProperty' Name='Value' Value='idle'/></Ppts></LogicalDeviceState>");
		unit.device("RoomTemperatureSensor", "P7", "LOC1", "Thermometer",
				"<LogicalDeviceState xsi:type='RoomTemperatureSensorState' LID='L7' Temperature='19.5'/>");
		unit.device("WindowDoorSensor", "P8", "LOC1", "Window",
				"<LogicalDeviceState xsi:type='WindowDoorSensorState' LID='L8'><IsOpen>true</IsOpen></LogicalDeviceState>");
		unit.device("LuminanceSensor", "P9", "LOC1", "Light", "<LogicalDeviceState xsi:type='LuminanceSensorState' LID='L9'>"
				+ "<Luminance>40</Luminance><LuminanceProperty Name='Luminance' Value='40'/></LogicalDeviceState>");
		// The presence sensor's state carries no value.
		unit.device("PresenceSensor", "P10", "LOC1", "Hall", "<LogicalDeviceState xsi:type='PresenceSensorState' LID='L10'/>");
	}

	@After
	public void stop() {
		unit.stop();
	}

	/** Built as the device resolver builds a gateway of type "rwe". */
	private RWESmartHome gateway(String password) {
		RWESmartHome gateway = new RWESmartHome(null);
		gateway.version = "";
		gateway.configuration = null;
		gateway.id = "shc";
		gateway.ipAddress = HOST;
		gateway.password = password;
		gateway.port = "443";
		gateway.type = RWESmartHome.TypeName;
		gateway.user = "admin";
		return gateway;
	}

	/**
	 * The device carries the address "P1:L1" and the type as data. The function is the last
	 * segment of the command name.
	 */
	private static boolean send(RWESmartHome gateway, String address, String type, String function) {
		Device device = new Device();
		device.address = address;
		device.data = type;
		Command command = new Command("room.device." + function, false);
		command.putParameter(Command.PARAMETER_DEVICE, device);
		return gateway.sendCommand(command).success;
	}

	/**
	 * Each argument is split at its first '@': "P5:L5@RoomTemperatureActuator:OperationMode" gives
	 * address P5:L5 and data RoomTemperatureActuator:OperationMode. The whole string is also the
	 * key the state comes back under.
	 */
	private static Map<String, String> states(RWESmartHome gateway, String... addressTypes) {
		List<Map<String, String>> query = new ArrayList<Map<String, String>>();
		for (String addressType : addressTypes) {
			int at = addressType.indexOf('@');
			Map<String, String> entry = new HashMap<String, String>();
			entry.put("stateDevice", addressType);
			entry.put("address", addressType.substring(0, at));
			entry.put("data", addressType.substring(at + 1));
			query.add(entry);
		}
		UpdateStatesResultEvent event = gateway.getStates(query);
		// Asserts success here, so callers get only the map.
		assertTrue(event.success);
		return event.states;
	}

	@Test
	public void wrongPasswordIsRefused() {
		RWESmartHome gateway = gateway("wrong");
		assertFalse(send(gateway, "P1:L1", "SwitchActuator", "on"));
		UpdateStatesResultEvent event = gateway.getStates(List.of(Map.of("stateDevice", "lamp", "address", "P1:L1", "data", "SwitchActuator")));
		assertFalse(event.success);
		// After a refused login the state is reported as an empty string.
		assertEquals("", event.states.get("lamp"));
		// Every request the unit received was a login, so nothing else was sent after the refusal.
		for (HttpStandIn.Request request : unit.requests())
			assertTrue(request.bodyText(), request.bodyText().contains("xsi:type=\"LoginRequest\""));
	}

	@Test
	public void commandsChangeWhatTheStatesReadBack() {
		RWESmartHome gateway = gateway("secret");
		assertTrue(send(gateway, "P1:L1", "SwitchActuator", "on"));
		assertTrue(send(gateway, "P2:L2", "DimmerActuator", "onTo40"));
		// Level 150 reads back as 100 below.
		assertTrue(send(gateway, "P3:L3", "RollerShutterActuator", "150"));
		assertTrue(send(gateway, "P4:L4", "AlarmActuator", "on"));
		assertTrue(send(gateway, "P5:L5", "RoomTemperatureActuator:OperationMode", "manu"));
		assertTrue(send(gateway, "P6:L6", "GenericActuator:StringProperty", "hello"));
		// A DateTimeProperty command fails, and so does an alarm command that is neither on nor
		// off.
		assertFalse(send(gateway, "P6:L6", "GenericActuator:DateTimeProperty", "now"));
		assertFalse(send(gateway, "P4:L4", "AlarmActuator", "50"));

		Map<String, String> states = states(gateway, "P1:L1@SwitchActuator", "P2:L2@DimmerActuator", "P3:L3@RollerShutterActuator",
				"P4:L4@AlarmActuator", "P5:L5@RoomTemperatureActuator:OperationMode", "P6:L6@GenericActuator:StringProperty");
		assertEquals("on", states.get("P1:L1@SwitchActuator"));
		assertEquals("40", states.get("P2:L2@DimmerActuator"));
		assertEquals("100", states.get("P3:L3@RollerShutterActuator"));
		assertEquals("on", states.get("P4:L4@AlarmActuator"));
		assertEquals("manu", states.get("P5:L5@RoomTemperatureActuator:OperationMode"));
		assertEquals("hello", states.get("P6:L6@GenericActuator:StringProperty"));
	}

	@Test
	public void pointTemperatureIsClampedAndBufferedForTheReader() {
		RWESmartHome gateway = gateway("secret");
		assertTrue(send(gateway, "P5:L5", "RoomTemperatureActuator:PointTemperature", "onTo35"));
		List<HttpStandIn.Request> requests = unit.requests();
		// The requested 35 goes out as 30.0, yet the state read back below is 35, the value the
		// command asked for.
		assertTrue(requests.get(requests.size() - 1).bodyText().contains("PtTmp=\"30.0\""));
		assertEquals("35", states(gateway, "P5:L5@RoomTemperatureActuator:PointTemperature")
				.get("P5:L5@RoomTemperatureActuator:PointTemperature"));
	}

	@Test
	public void readsSensorStatesAndLogsInAgainAfterTheSessionExpired() {
		RWESmartHome gateway = gateway("secret");
		String[] query = { "P7:L7@RoomTemperatureSensor", "P8:L8@WindowDoorSensor", "P9:L9@LuminanceSensor", "P10:L10@PresenceSensor" };
		assertEquals("19.5", states(gateway, query).get("P7:L7@RoomTemperatureSensor"));
		// The next read has to log in again and still succeeds.
		unit.expireSessions();
		Map<String, String> states = states(gateway, query);
		assertEquals("19.5", states.get("P7:L7@RoomTemperatureSensor"));
		assertEquals("open", states.get("P8:L8@WindowDoorSensor"));
		assertEquals("40", states.get("P9:L9@LuminanceSensor"));
		// The presence sensor, which has no value, is left out of the result.
		assertFalse(states.containsKey("P10:L10@PresenceSensor"));
	}

	@Test
	public void commandToAReassignedDeviceIsResentThroughItsPhysicalId() throws Exception {
		RWESmartHome gateway = gateway("secret");
		assertTrue(send(gateway, "P5:L5", "RoomTemperatureActuator:OperationMode", "manu"));
		assertTrue(send(gateway, "P6:L6", "GenericActuator:StringProperty", "one"));
		// Commands still address the old logical ids, and both succeed, and their new values read
		// back.
		unit.reassign("L5", "L50");
		unit.reassign("L6", "L60");
		assertTrue(send(gateway, "P5:L5", "RoomTemperatureActuator:OperationMode", "auto"));
		assertTrue(send(gateway, "P6:L6", "GenericActuator:StringProperty", "two"));
		Map<String, String> states = states(gateway, "P5:L5@RoomTemperatureActuator:OperationMode", "P6:L6@GenericActuator:StringProperty");
		assertEquals("auto", states.get("P5:L5@RoomTemperatureActuator:OperationMode"));
		assertEquals("two", states.get("P6:L6@GenericActuator:StringProperty"));
	}

	@Test
	public void readsTheEntitiesIntoAConfigThatIsStoredAndReadBack() throws Exception {
		unit.version = "1.61";
		RWEConfig config = gateway("secret").getIdReference(HOST, "admin", "secret");
		assertEquals("1.61", config.getVersion());
		assertEquals(12, config.getCurrentConfig());
		List<RWEIdReference> refs = config.getRWEIdReferences();
		assertTrue(refs.contains(new RWEIdReference("Kitchen", "Heating", "RoomTemperatureActuator:WindowReductionActive", "L5", "P5")));
		assertTrue(refs.contains(new RWEIdReference("Kitchen", "Display", "GenericActuator:StringProperty", "L6", "P6")));
		assertTrue(refs.contains(new RWEIdReference("Kitchen", "Light", "LuminanceSensor", "L9", "P9")));
		assertEquals(11, refs.size());

		// Writes the config to XML and reads it back. References are compared as sets, so their
		// order may differ.
		StringWriter stored = new StringWriter();
		new Persister().write(config, stored);
		RWEConfig read = new Persister().read(RWEConfig.class, stored.toString());
		assertEquals("1.61", read.getVersion());
		assertEquals(12, read.getCurrentConfig());
		assertEquals(new HashSet<RWEIdReference>(refs), new HashSet<RWEIdReference>(read.getRWEIdReferences()));
	}
}
