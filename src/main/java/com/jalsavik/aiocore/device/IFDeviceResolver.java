/*
 * Declares how stored beans for devices, gateways, cams and system variables become Device,
 * Gateway or Cam objects. Some overloads take a DeviceInfo directly, and a setter supplies the
 * DeviceInfoList.
 */
package com.jalsavik.aiocore.device;

import com.jalsavik.aiocore.bean.CamBean;
import com.jalsavik.aiocore.bean.DeviceBean;
import com.jalsavik.aiocore.bean.GatewayBean;
import com.jalsavik.aiocore.bean.SysvarBean;
import com.jalsavik.aiocore.device.ipdevice.gateways.Gateway;
import com.jalsavik.aiocore.device.ipdevice.httpdevice.cams.Cam;

public interface IFDeviceResolver {
	
	void setDeviceInfoList(DeviceInfoList deviceInfoList);
	
	Device resolve(DeviceBean bean);
	
	Device resolve(DeviceBean bean, DeviceInfo deviceInfo);
	
	Gateway resolve(GatewayBean bean);
	
	Cam resolve(CamBean bean);
	
	Cam resolve(CamBean bean, DeviceInfo deviceInfo);
	
	Device resolve(SysvarBean bean);

}
