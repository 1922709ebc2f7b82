/*
 * Logical device state subtype adding a required ShutterLevel child element held as an integer,
 * with no range check here.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.entity;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "LogicalDeviceState", strict = false)
public class RollerShutterActuatorState extends LogicalDeviceState {

	@Element(name = "ShutterLevel")
	protected int ShutterLevel;

	public int getShutterLevel() {
		return ShutterLevel;
	}

	public void setShutterLevel(int shutterLevel) {
		ShutterLevel = shutterLevel;
	}

}
