/*
 * Named property whose Value attribute is a plain string, empty until the XML supplies it.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.property;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "Ppt", strict = false)
public class StringProperty extends Property {

	@Attribute(name = "Value")
	protected String Value = "";

	public String getValue() {
		return Value;
	}

	public void setValue(String value) {
		Value = value;
	}

}
