/*
 * Lets a device receive the DeviceInfo that maps its functions to codes.
 */
package com.jalsavik.aiocore.device.ipdevice.urldevice;

import com.jalsavik.aiocore.device.DeviceInfo;

public interface IPControlable {
	
	public void setDeviceInfo(DeviceInfo deviceInfo);

}
