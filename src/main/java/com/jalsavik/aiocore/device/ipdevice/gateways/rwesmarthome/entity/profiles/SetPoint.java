/*
 * Scheduled entry held by TimeProfile, with required Id, Weekdays and Time elements kept as raw
 * strings, plus the actuator settings to apply, read from ActuatorSettings entries.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.entity.profiles;

import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.entity.settings.Settings;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "SetPoint", strict = false)
public class SetPoint {

    @Element(name = "Id")
    protected String Id = "";

    /**
     * Weekdays and Time are stored as the text of their elements. Nothing here parses or validates
     * them, so any format checks fall to the caller.
     */
    @Element(name = "Weekdays")
    protected String Weekdays = "";

    @Element(name = "Time")
    protected String Time = "";

    @ElementList(name = "ActuatorSettings", entry = "ActuatorSettings")
    protected List<Settings> ActuatorSettings = new ArrayList<>();

    public String getId() {
        return Id;
    }

    public void setId(String id) {
        Id = id;
    }

    public String getWeekdays() {
        return Weekdays;
    }

    public void setWeekdays(String weekdays) {
        Weekdays = weekdays;
    }

    public String getTime() {
        return Time;
    }

    public void setTime(String time) {
        Time = time;
    }

    /**
     * Returns the live list; if the setter stores null, this getter returns null.
     */
    public List<Settings> getActuatorSettings() {
        return ActuatorSettings;
    }

    public void setActuatorSettings(List<Settings> actuatorSettings) {
        ActuatorSettings = actuatorSettings;
    }
}
