/*
 * Logical device state subtype for a temperature actuator, read from three required attributes: a
 * point temperature, an operation mode string and a window-reduction flag.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.entity;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "LogicalDeviceState", strict = false)
public class RoomTemperatureActuatorState extends LogicalDeviceState {

	@Attribute(name = "PtTmp")
	protected double pointTemperature;
	/**
	 * Defaults to "manu" for objects built in code. The setter accepts any string without checking
	 * it.
	 */
	@Attribute(name = "OpnMd")
	protected String operationMode = "manu";
	@Attribute(name = "WRAc")
	protected boolean windowReductionActive;

	public double getPointTemperature() {
		return pointTemperature;
	}

	public void setPointTemperature(double pointTemperature) {
		this.pointTemperature = pointTemperature;
	}

	public String getOperationMode() {
		return operationMode;
	}

	public void setOperationMode(String operationMode) {
		this.operationMode = operationMode;
	}

	public boolean isWindowReductionActive() {
		return windowReductionActive;
	}

	public void setWindowReductionActive(boolean windowReductionActive) {
		this.windowReductionActive = windowReductionActive;
	}

}
