/*
 * Switch actuator settings: an on flag and an off timer, added to the actuator id.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.entity.settings;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "Settings", strict = false)
public class SwitchActuatorSettings extends ActuatorSettings {

	/**
	 * Both elements are optional; when absent, IsOn stays false and OffTimer stays 0.
	 */
	@Element(name = "IsOn", required = false)
	protected boolean IsOn;

	@Element(name = "OffTimer", required = false)
	protected int OffTimer;

	public boolean isIsOn() {
		return IsOn;
	}

	public void setIsOn(boolean isOn) {
		IsOn = isOn;
	}

	public int getOffTimer() {
		return OffTimer;
	}

	public void setOffTimer(int offTimer) {
		OffTimer = offTimer;
	}

}
