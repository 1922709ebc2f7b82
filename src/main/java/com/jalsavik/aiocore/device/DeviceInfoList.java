/*
 * Wraps a map of DeviceInfo entries keyed by device id and returns null when the type, the map or
 * the entry is missing.
 */
package com.jalsavik.aiocore.device;

import java.util.Map;

public class DeviceInfoList {
	private Map<String, DeviceInfo> deviceInfoList;

	public DeviceInfoList(Map<String, DeviceInfo> deviceInfoList) {
		this.deviceInfoList = deviceInfoList;
	}

	public DeviceInfo getDeviceInfo(String type) {
		if (type == null)
			return null;
		if (deviceInfoList == null)
			return null;
		DeviceInfo deviceInfo = deviceInfoList.get(type);
		if (deviceInfo == null)
			return null;
		return deviceInfo;
	}

}
