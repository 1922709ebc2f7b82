/*
 * Logical device state subtype holding humidity as a double parsed from the required Humidity
 * attribute, with no range check.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.entity;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "LogicalDeviceState", strict = false)
public class RoomHumiditySensorState extends LogicalDeviceState {

	@Attribute( name = "Humidity")
	protected double humidity;

	public double getHumidity() {
		return humidity;
	}

	public void setHumidity(double humidity) {
		this.humidity = humidity;
	}

}
