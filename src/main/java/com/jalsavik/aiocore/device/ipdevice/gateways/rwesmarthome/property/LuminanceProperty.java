/*
 * Standalone XML element with Name and integer Value attributes; unlike the Ppt types it does not
 * extend Property and has no accessors.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.property;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "LuminanceProperty", strict = false)
public class LuminanceProperty {

	@Attribute(name = "Name")
	protected String Name = "";
	@Attribute(name = "Value")
	protected int Value;

}
