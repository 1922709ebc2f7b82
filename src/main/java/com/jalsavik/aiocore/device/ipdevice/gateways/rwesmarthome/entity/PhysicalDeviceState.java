/*
 * Read-only model of a physical device's status. Every value comes from a required attribute: the
 * id, an integer firmware version, a reachability flag and three state strings.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.entity;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Abstract and with getters only, so values arrive through deserialization or subclasses rather
 * than setters.
 */
@Root(name = "PhysicalDeviceState", strict = false)
public abstract class PhysicalDeviceState {

	@Attribute(name = "PhysicalDeviceId")
	protected String PhysicalDeviceId = "";
	@Attribute(name = "FirmwareVersion")
	protected int FirmwareVersion;
	@Attribute(name = "IsReachable")
	protected boolean IsReachable;
	@Attribute(name = "UpdateState")
	protected String UpdateState = "";
	@Attribute(name = "DeviceInclusionState")
	protected String DeviceInclusionState = "";
	@Attribute(name = "DeviceConfigurationState")
	protected String DeviceConfigurationState = "";

	public String getPhysicalDeviceId() {
		return PhysicalDeviceId;
	}
	public int getFirmwareVersion() {
		return FirmwareVersion;
	}
	public boolean isIsReachable() {
		return IsReachable;
	}
	public String getUpdateState() {
		return UpdateState;
	}
	public String getDeviceInclusionState() {
		return DeviceInclusionState;
	}
	public String getDeviceConfigurationState() {
		return DeviceConfigurationState;
	}

}
