/*
 * Logical device state subtype whose DmLvl integer comes from a required attribute rather than a
 * child element.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.entity;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root( name = "LogicalDeviceState", strict = false)
public class DimmerActuatorState extends LogicalDeviceState {

	@Attribute(name = "DmLvl")
	protected int DmLvl;

	public int getDmLvl() {
		return DmLvl;
	}

	public void setDmLvl(int dmLvl) {
		DmLvl = dmLvl;
	}


 
}
