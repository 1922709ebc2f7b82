/*
 * Declares a device that answers a list of state queries with one result event.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways;

import com.jalsavik.aiocore.UpdateStatesResultEvent;

import java.util.List;
import java.util.Map;

public interface StateDevice {
	UpdateStatesResultEvent getStates(List<Map<String, String>> query);
}
