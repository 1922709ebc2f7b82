/*
 * Base class for sensor settings, adding the logical device id to the Id held by Settings.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.entity.settings;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "Settings", strict = false)
public abstract class SensorSettings extends Settings {

	/**
	 * Required element; holds an empty string until read or set.
	 */
	@Element(name = "LogicalDeviceId")
	protected String LogicalDeviceId = "";
	
	public String getLogicalDeviceId() {
		return LogicalDeviceId;
	}

	public void setLogicalDeviceId(String logicalDeviceId) {
		LogicalDeviceId = logicalDeviceId;
	}

}
