/*
 * Named property whose Value attribute is kept as raw text, so no date parsing or format check
 * happens here.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.property;

import org.simpleframework.xml.Attribute;

public class DateTimeProperty extends Property {
	@Attribute(name = "Value")
	protected String Value = "";

	public String getValue() {
		return Value;
	}

	public void setValue(String value) {
		Value = value;
	}
}
