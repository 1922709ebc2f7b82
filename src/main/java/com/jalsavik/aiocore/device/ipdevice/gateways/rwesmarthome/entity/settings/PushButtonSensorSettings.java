/*
 * Settings of a push-button sensor: the logical device id from SensorSettings plus a list of
 * ButtonAssignment entries read from the ButtonAssignments element.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.entity.settings;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="Settings", strict=false)
public class PushButtonSensorSettings extends SensorSettings {

	/**
	 * Starts as an empty list; the setter stores the caller's list reference as given instead of
	 * copying it.
	 */
	@ElementList(name="ButtonAssignments")
	protected List<ButtonAssignment> ButtonAssignments = new ArrayList<ButtonAssignment>();

	public List<ButtonAssignment> getButtonAssignments() {
		return ButtonAssignments;
	}

	public void setButtonAssignments(List<ButtonAssignment> buttonAssignments) {
		ButtonAssignments = buttonAssignments;
	}
	
}
