/*
 * Profile variant with two lists of settings: actuator settings read from an ActuatorSettings
 * wrapper, and sensor-side settings read from DeviceTrigger entries inside a SensorSettings
 * wrapper.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.entity.profiles;

import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.entity.settings.Settings;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "Profile", strict = false)
public class EventProfile extends Profile {

    @ElementList(name = "ActuatorSettings", entry = "ActuatorSettings")
    protected List<Settings> ActuatorSettings = new ArrayList<>();

    /**
     * Both list wrappers are required, so an event profile lacking either element fails to read.
     * The getters hand back these stored lists, not copies.
     */
    @ElementList(name = "SensorSettings", entry = "DeviceTrigger")
    protected List<Settings> SensorSettings = new ArrayList<>();

    public List<Settings> getActuatorSettings() {
        return ActuatorSettings;
    }

    public void setActuatorSettings(List<Settings> actuatorSettings) {
        ActuatorSettings = actuatorSettings;
    }

    public List<Settings> getSensorSettings() {
        return SensorSettings;
    }

    public void setSensorSettings(List<Settings> sensorSettings) {
        SensorSettings = sensorSettings;
    }
}
