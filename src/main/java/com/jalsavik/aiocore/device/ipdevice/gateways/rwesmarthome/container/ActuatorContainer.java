/*
 * Simple XML data object for an actuator container: an id, a name, an optional location id and a
 * list of actuator ids read from guid entries.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.container;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * strict = false lets reading skip XML content that is not mapped here.
 */
@Root(name = "ActuatorContainer", strict = false)
public class ActuatorContainer {

	@Element(name = "Id")
	protected String Id = "";
	@Element(name = "Name")
	protected String Name = "";
	/**
	 * Optional in XML; when it is absent, the empty-string default is kept.
	 */
	@Element(name = "LocationId", required = false)
	protected String LocationId = "";
	@ElementList(name = "ActuatorIds", entry = "guid")
	protected List<String> ActuatorIds = new ArrayList<String>();

	public String getId() {
		return Id;
	}

	public void setId(String id) {
		Id = id;
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}

	public String getLocationId() {
		return LocationId;
	}

	public void setLocationId(String locationId) {
		LocationId = locationId;
	}

	public List<String> getActuatorIds() {
		return ActuatorIds;
	}

	public void setActuatorIds(List<String> actuatorIds) {
		ActuatorIds = actuatorIds;
	}

}
