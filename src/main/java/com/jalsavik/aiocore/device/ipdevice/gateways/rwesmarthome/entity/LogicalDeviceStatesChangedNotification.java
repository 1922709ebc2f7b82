/*
 * Simple XML data object for a state-change notification. It has a notification id and a version
 * as attributes, plus a list of logical device states. The list is typed as the base class so its
 * entries can be any subtype.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.entity;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "LogicalDeviceStatesChangedNotification", strict = false)
public class LogicalDeviceStatesChangedNotification {

	@Attribute(name = "NotificationId")
	public String NotificationId = "";
	@Attribute(name = "Version")
	public String Version = "";
	/**
	 * Required list element; it starts empty for objects built in code.
	 */
	@ElementList(name = "LogicalDeviceStates")
	protected List<LogicalDeviceState> LogicalDeviceStates = new ArrayList<LogicalDeviceState>();

	public String getNotificationId() {
		return NotificationId;
	}

	public void setNotificationId(String notificationId) {
		NotificationId = notificationId;
	}

	public String getVersion() {
		return Version;
	}

	public void setVersion(String version) {
		Version = version;
	}

	public List<LogicalDeviceState> getLogicalDeviceStates() {
		return LogicalDeviceStates;
	}

	public void setLogicalDeviceStates(List<LogicalDeviceState> logicalDeviceStates) {
		LogicalDeviceStates = logicalDeviceStates;
	}

}
