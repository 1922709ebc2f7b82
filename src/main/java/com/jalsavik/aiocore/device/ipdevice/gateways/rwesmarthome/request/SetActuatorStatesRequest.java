/*
 * Request carrying a list of logical device states under an ActuatorStates element.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.request;

import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.entity.LogicalDeviceState;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "BaseRequest", strict = false)
public class SetActuatorStatesRequest extends BaseRequest {

	/**
	 * Starts as an empty mutable list so callers can add states directly through the getter; the
	 * setter replaces the list reference rather than copying it.
	 */
	@ElementList(name = "ActuatorStates")
	protected List<LogicalDeviceState> ActuatorStates = new ArrayList<LogicalDeviceState>();

	public List<LogicalDeviceState> getActuatorStates() {
		return ActuatorStates;
	}

	public void setActuatorStates(List<LogicalDeviceState> actuatorStates) {
		ActuatorStates = actuatorStates;
	}

}
