/*
 * Typed variant of the named XML property element that carries a boolean Value attribute alongside
 * the inherited Name.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.property;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "Ppt", strict = false)
public class BooleanProperty extends Property {

	@Attribute(name = "Value")
	protected boolean Value;

	public boolean isValue() {
		return Value;
	}

	public void setValue(boolean value) {
		Value = value;
	}

}
