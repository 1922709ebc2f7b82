/*
 * Logical device state subtype carrying an integer luminance and a LuminanceProperty object, both
 * as required child elements.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.entity;

import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.property.LuminanceProperty;

import org.simpleframework.xml.Element;

public class LuminanceSensorState extends LogicalDeviceState {

	/**
	 * Read as a child element, unlike the attribute-based values of the dimmer, switch and
	 * temperature states.
	 */
	@Element( name = "Luminance")
	protected int Luminance;
	@Element( name = "LuminanceProperty")
	protected LuminanceProperty luminanceProperty;
	
	public int getLuminance() {
		return Luminance;
	}
	public void setLuminance(int luminance) {
		Luminance = luminance;
	}

	public LuminanceProperty getLuminanceProperty() {
		return luminanceProperty;
	}

	public void setLuminanceProperty(LuminanceProperty luminanceProperty) {
		this.luminanceProperty = luminanceProperty;
	}

}
