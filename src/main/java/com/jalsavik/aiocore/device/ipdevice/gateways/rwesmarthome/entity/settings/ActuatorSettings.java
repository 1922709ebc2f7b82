/*
 * Adds an actuator id to the Id that Settings holds, for the actuator settings classes.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.entity.settings;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "Settings", strict = false)
public abstract class ActuatorSettings extends Settings {

	/**
	 * Filled from the required AcId element; holds an empty string until read or set.
	 */
	@Element(name = "AcId")
	protected String ActuatorId = "";
	
	public String getActuatorId() {
		return ActuatorId;
	}

	public void setActuatorId(String actuatorId) {
		ActuatorId = actuatorId;
	}
	
}
