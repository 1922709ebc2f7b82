/*
 * Base of the named property elements read from gateway XML: it holds the Name attribute, and the
 * class-level list names the boolean, string and date-time subclasses that share the same Ppt
 * element.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.property;

import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.xml.annotation.Include;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.xml.annotation.IncludeList;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "Ppt", strict = false)
@IncludeList({ @Include(reference = BooleanProperty.class), @Include(reference = StringProperty.class),
		@Include(reference = DateTimeProperty.class) })
public class Property {

	// Required by default, so an element without Name fails to deserialize.
	@Attribute(name = "Name")
	protected String Name = "";

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}

}
