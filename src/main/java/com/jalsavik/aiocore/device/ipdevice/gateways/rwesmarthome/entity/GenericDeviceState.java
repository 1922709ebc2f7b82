package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.entity;

import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.property.Property;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * State of a generic actuator: a list of typed properties. Without a Ppts element the list stays
 * empty.
 */
@Root(name = "LogicalDeviceState", strict = false)
public class GenericDeviceState extends LogicalDeviceState {

	/**
	 * strict = false skips unknown elements. A missing Ppts leaves the initial empty list.
	 */
	@ElementList(name = "Ppts", entry = "Ppt", required = false)
	protected List<Property> Properties = new ArrayList<Property>();

	public List<Property> getProperties() {
		return Properties;
	}

	/**
	 * Accepts null, after which getProperties returns null. The getter hands out the live list.
	 */
	public void setProperties(List<Property> properties) {
		Properties = properties;
	}

}
