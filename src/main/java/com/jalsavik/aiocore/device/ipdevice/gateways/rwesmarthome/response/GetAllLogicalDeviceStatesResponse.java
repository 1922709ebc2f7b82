/*
 * Reply listing logical device states under a States element, with an optional Result attribute.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.response;

import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.entity.LogicalDeviceState;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "BaseReponse", strict = false)
public class GetAllLogicalDeviceStatesResponse extends BaseResponse {
	/**
	 * Optional, so it stays empty when the reply carries no Result.
	 */
	@Attribute(name = "Result", required = false)
	protected String Result = "";
	/**
	 * Public and required on read; the setter swaps the list reference, so callers share whatever
	 * list they pass in.
	 */
	@ElementList(name = "States")
	public List<LogicalDeviceState> States = new ArrayList<LogicalDeviceState>();

	public String getResult() {
		return Result;
	}

	public void setResult(String result) {
		Result = result;
	}

	public List<LogicalDeviceState> getStates() {
		return States;
	}

	public void setStates(List<LogicalDeviceState> States) {
		this.States = States;
	}

}
