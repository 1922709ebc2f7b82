/*
 * Room temperature sensor settings: an integer threshold, the comparison operator as raw text and
 * a CompareToTargetTemperature flag, added to the logical device id.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.entity.settings;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "Settings", strict = false)
public class RoomTemperatureSensorSettings extends SensorSettings {

	/**
	 * Stored as an int, whereas RoomHumiditySensorSettings keeps its threshold as a double.
	 */
	@Element(name = "TemperatureThresholdLevel")
	protected int TemperatureThresholdLevel;

	/**
	 * All three elements here are required under the Simple XML default, so each must appear in
	 * the Settings block.
	 */
	@Element(name = "TemperatureThresholdComparisonOperator")
	protected String TemperatureThresholdComparisonOperator;

	@Element(name = "CompareToTargetTemperature")
	protected boolean CompareToTargetTemperature;

	public int getTemperatureThresholdLevel() {
		return TemperatureThresholdLevel;
	}

	public void setTemperatureThresholdLevel(int temperatureThresholdLevel) {
		TemperatureThresholdLevel = temperatureThresholdLevel;
	}

	public String getTemperatureThresholdComparisonOperator() {
		return TemperatureThresholdComparisonOperator;
	}

	public void setTemperatureThresholdComparisonOperator(
			String temperatureThresholdComparisonOperator) {
		TemperatureThresholdComparisonOperator = temperatureThresholdComparisonOperator;
	}

	public boolean isCompareToTargetTemperature() {
		return CompareToTargetTemperature;
	}

	public void setCompareToTargetTemperature(boolean compareToTargetTemperature) {
		CompareToTargetTemperature = compareToTargetTemperature;
	}

}
