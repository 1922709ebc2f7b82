/*
 * Window or door sensor settings: the actions named for open and close events, added to the
 * logical device id.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.entity.settings;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="Settings", strict=false)
public class WindowDoorSensorSettings extends SensorSettings {
	
	/**
	 * Both action elements are required; the empty-string defaults only show before
	 * deserialization or on objects built in code.
	 */
	@Element(name ="OpenEventAction")
	protected String OpenEventAction = "";
	
	@Element(name ="CloseEventAction")
	protected String CloseEventAction = "";

	public String getOpenEventAction() {
		return OpenEventAction;
	}

	public void setOpenEventAction(String openEventAction) {
		OpenEventAction = openEventAction;
	}

	public String getCloseEventAction() {
		return CloseEventAction;
	}

	public void setCloseEventAction(String closeEventAction) {
		CloseEventAction = closeEventAction;
	}
	
}
