/*
 * Logical device state subtype holding temperature as a double parsed from the required
 * Temperature attribute, with no range check.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.entity;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "LogicalDeviceState", strict = false)
public class RoomTemperatureSensorState extends LogicalDeviceState {

	@Attribute(name = "Temperature")
	protected double temperature;

	public double getTemperature() {
		return temperature;
	}

	public void setTemperature(double temperature) {
		this.temperature = temperature;
	}

}
