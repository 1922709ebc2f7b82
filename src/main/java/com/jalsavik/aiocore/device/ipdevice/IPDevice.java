/*
 * Base for network devices: adds address and port fields and a DeviceInfo description. Its
 * accessors and toString are synchronized on the instance.
 */
package com.jalsavik.aiocore.device.ipdevice;

import com.jalsavik.aiocore.device.Device;
import com.jalsavik.aiocore.device.DeviceInfo;

public abstract class IPDevice extends Device{
	
	public String ipAddress;
	
	public String port;
	
	protected DeviceInfo deviceInfo;
	
	public synchronized void setDeviceInfo(DeviceInfo deviceInfo) {
		this.deviceInfo = deviceInfo;
	}
	
	public synchronized DeviceInfo getDeviceInfo() {
		return deviceInfo;
	}
	
	@Override
	public synchronized String toString() {
		// Output includes the user; the password is masked.
		return String.format("[Type:%s, IP Address:%s, Port:%s, User:%s, Password:%s]", type,
				ipAddress, port, user, password == null ? null : "****");
	}

}
