/*
 * Room temperature actuator settings: a point temperature and a window reduction flag, added to
 * the actuator id.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.entity.settings;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="Settings", strict=false)
public class RoomTemperatureActuatorSettings extends ActuatorSettings {

	/**
	 * Both elements are optional; when one is missing, its field keeps the Java default, 0.0 for
	 * the temperature and false for the flag.
	 */
	@Element(name = "PointTemperature", required = false)
	protected double PointTemperature;
	
	@Element(name = "IsWindowReduction", required = false) 
	protected boolean IsWindowReduction;

	public double getPointTemperature() {
		return PointTemperature;
	}

	public void setPointTemperature(double pointTemperature) {
		PointTemperature = pointTemperature;
	}

	public boolean isIsWindowReduction() {
		return IsWindowReduction;
	}

	public void setIsWindowReduction(boolean isWindowReduction) {
		IsWindowReduction = isWindowReduction;
	}
	
}
