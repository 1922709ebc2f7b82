package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.notification;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Reply of the upd poll: the state change notifications since the last poll.
 */
@Root(name = "NotificationList", strict = false)
public class NotificationList {

	/**
	 * Optional, so a reply without Notifications keeps the initial empty list.
	 */
	@ElementList(name = "Notifications", required = false)
	protected List<LogicalDeviceStatesChangedNotification> Notifications = new ArrayList<LogicalDeviceStatesChangedNotification>();

	/**
	 * Returns the live list, not a copy.
	 */
	public List<LogicalDeviceStatesChangedNotification> getNotifications() {
		return Notifications;
	}

}
