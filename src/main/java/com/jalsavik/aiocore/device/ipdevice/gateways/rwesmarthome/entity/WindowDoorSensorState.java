/*
 * Logical device state subtype whose open/closed flag comes from a required IsOpen child element
 * rather than an attribute.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.entity;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "LogicalDeviceState", strict = false)
public class WindowDoorSensorState extends LogicalDeviceState {

	@Element(name = "IsOpen")
	protected boolean IsOpen;

	public boolean isOpen() {
		return IsOpen;
	}

	public void setOpen(boolean isOpen) {
		IsOpen = isOpen;
	}

}
