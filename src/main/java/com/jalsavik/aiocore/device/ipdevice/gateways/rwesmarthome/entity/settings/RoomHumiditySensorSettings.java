/*
 * Humidity sensor settings: a threshold level and the operator used to compare against it, added
 * to the logical device id from SensorSettings.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.entity.settings;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "Settings", strict = false)
public class RoomHumiditySensorSettings extends SensorSettings {
	
	/**
	 * Required element under the Simple XML default, so a Settings block without it fails to
	 * deserialize; the level is kept as a double.
	 */
	@Element(name="HumidityThresholdLevel")
	protected double HumidityThresholdLevel;
	
	/**
	 * Kept as the raw text from the XML; nothing here checks or parses the operator.
	 */
	@Element(name="HumidityThresholdComparisonOperator")
	protected String HumidityThresholdComparisonOperator;

	public double getHumidityThresholdLevel() {
		return HumidityThresholdLevel;
	}

	public void setHumidityThresholdLevel(double humidityThresholdLevel) {
		HumidityThresholdLevel = humidityThresholdLevel;
	}

	public String getHumidityThresholdComparisonOperator() {
		return HumidityThresholdComparisonOperator;
	}

	public void setHumidityThresholdComparisonOperator(
			String humidityThresholdComparisonOperator) {
		HumidityThresholdComparisonOperator = humidityThresholdComparisonOperator;
	}
	
}
