/*
 * Request with Action and NotificationType child elements, both optional and pre-filled, so a bare
 * instance already asks to subscribe to device state changes.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.request;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "BaseRequest", strict = false)
public class NotificationRequest extends BaseRequest {

	/**
	 * Either default can be overwritten through the setters before sending.
	 */
	@Element(name = "Action", required = false)
	protected String Action = "Subscribe";
	@Element(name = "NotificationType", required = false)
	protected String NotificationType = "DeviceStateChanges";

	public String getAction() {
		return Action;
	}

	public void setAction(String action) {
		Action = action;
	}

	public String getNotificationType() {
		return NotificationType;
	}

	public void setNotificationType(String notificationType) {
		NotificationType = notificationType;
	}
}
