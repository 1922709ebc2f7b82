/*
 * Logical device state subtype with an on/off flag from the IsOn attribute, whereas
 * AlarmActuatorState reads IsOn as a child element.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.entity;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root( name = "LogicalDeviceState", strict = false)
public class SwitchActuatorState extends LogicalDeviceState {

	@Attribute(name = "IsOn")
	protected boolean isOn;

	public boolean isOn() {
		return isOn;
	}

	public void setOn(boolean isOn) {
		this.isOn = isOn;
	}

}
