package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.entity;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A room of the controller's configuration; logical devices name it by id in LCID.
 */
@Root(name = "LC", strict = false)
public class Location {

	/**
	 * Id and Name are required by default, so a missing one makes reading fail. The "" defaults
	 * only hold before reading.
	 */
	@Element(name = "Id")
	protected String Id = "";

	@Attribute(name = "Name")
	protected String Name = "";

	public String getId() {
		return Id;
	}

	public String getName() {
		return Name;
	}

}
