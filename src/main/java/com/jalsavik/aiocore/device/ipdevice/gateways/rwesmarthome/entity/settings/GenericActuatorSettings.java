package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.entity.settings;

import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.property.Property;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Default off settings of a generic actuator; the kinds of its properties give the actuator's
 * subtypes. Without a Ppts element the list stays empty, never null.
 */
@Root(name = "Settings", strict = false)
public class GenericActuatorSettings extends ActuatorSettings {

	/**
	 * A missing Ppts keeps the initial empty list. There is no setter, and the getter returns the
	 * live list.
	 */
	@ElementList(name = "Ppts", entry = "Ppt", required = false)
	protected List<Property> Properties = new ArrayList<Property>();

	public List<Property> getProperties() {
		return Properties;
	}

}
