/*
 * Root of the settings hierarchy, holding the Id that every settings object carries.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.entity.settings;

import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.xml.annotation.Include;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.xml.annotation.IncludeList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Like its subclasses here, it uses the root name Settings with strict false, so elements no field
 * maps are ignored; the IncludeList names nine settings classes, including the abstract
 * ActuatorSettings and SensorSettings.
 */
@Root(name = "Settings", strict = false)
@IncludeList(value={
	@Include(reference=ActuatorSettings.class),
	@Include(reference=SensorSettings.class),
	@Include(reference=GenericActuatorSettings.class),
	@Include(reference=RoomTemperatureActuatorSettings.class), 
	@Include(reference=SwitchActuatorSettings.class),
	@Include(reference=PushButtonSensorSettings.class ),
	@Include(reference=WindowDoorSensorSettings.class), 
	@Include(reference=RoomTemperatureSensorSettings.class), 
	@Include(reference=RoomHumiditySensorSettings.class)
})
public abstract class Settings {

	@Element(name = "Id")
	protected String Id = "";

	public String getId() {
		return Id;
	}

	public void setId(String id) {
		Id = id;
	}

}
