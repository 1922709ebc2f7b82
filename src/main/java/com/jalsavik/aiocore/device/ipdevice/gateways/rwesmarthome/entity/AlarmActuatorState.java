/*
 * Logical device state subtype that adds a required IsOn child element holding an on/off flag.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.entity;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "LogicalDeviceState", strict = false)
public class AlarmActuatorState extends LogicalDeviceState {

	@Element(name = "IsOn")
	protected boolean IsOn;

	public boolean isOn() {
		return IsOn;
	}

	public void setOn(boolean isOn) {
		IsOn = isOn;
	}

}
