/*
 * Logical device state subtype whose smoke alarm flag comes from a required IsSmokeAlarm child
 * element rather than an attribute.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.entity;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "LogicalDeviceState", strict = false)
public class SmokeDetectionSensorState extends LogicalDeviceState {

	@Element(name = "IsSmokeAlarm")
	protected boolean IsSmokeAlarm;

	public boolean isIsSmokeAlarm() {
		return IsSmokeAlarm;
	}

	public void setIsSmokeAlarm(boolean isSmokeAlarm) {
		IsSmokeAlarm = isSmokeAlarm;
	}

}
