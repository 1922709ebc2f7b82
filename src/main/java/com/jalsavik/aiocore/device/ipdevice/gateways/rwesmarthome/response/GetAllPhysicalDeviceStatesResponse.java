/*
 * Reply holding the physical device states listed under a required DeviceStates element.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.response;

import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.entity.PhysicalDeviceState;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "BaseReponse", strict = false)
public class GetAllPhysicalDeviceStatesResponse extends BaseResponse {
	/**
	 * Public with a getter only; the list returned is the live field, not a copy.
	 */
	@ElementList(name = "DeviceStates")
	public List<PhysicalDeviceState> DeviceStates = new ArrayList<PhysicalDeviceState>();

	public List<PhysicalDeviceState> getDeviceStates() {
		return DeviceStates;
	}

}
