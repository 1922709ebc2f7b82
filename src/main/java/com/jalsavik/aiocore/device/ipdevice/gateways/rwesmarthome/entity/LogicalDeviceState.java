/*
 * Base type for per-device state entries, keyed by the LID attribute. The project's Include
 * annotations list the subtypes that can appear in its place.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.entity;

import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.xml.annotation.Include;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.xml.annotation.IncludeList;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Names eleven subtypes, and every subtype shown here reuses the LogicalDeviceState root name.
 */
@Root(name = "LogicalDeviceState", strict = false)
@IncludeList({ @Include(reference = RoomTemperatureActuatorState.class),
		@Include(reference = RoomHumiditySensorState.class), @Include(reference = RoomTemperatureSensorState.class),
		@Include(reference = SwitchActuatorState.class),
		@Include(reference = WindowDoorSensorState.class),
		@Include(reference = GenericDeviceState.class),
		@Include(reference = RollerShutterActuatorState.class), 
		@Include(reference = LuminanceSensorState.class),
		@Include(reference = DimmerActuatorState.class),
		@Include(reference = AlarmActuatorState.class),
		@Include(reference = SmokeDetectionSensorState.class) })
public class LogicalDeviceState {

	// Required attribute; the empty-string default applies only to objects built in code.
	@Attribute(name = "LID")
	protected String LogicalDeviceId = "";

	public String getLogicalDeviceId() {
		return LogicalDeviceId;
	}

	public void setLogicalDeviceId(String logicalDeviceId) {
		LogicalDeviceId = logicalDeviceId;
	}

}
