/*
 * Actuator variant that also reads its default-off settings from a required DOfStgs element,
 * alongside the Actuator and LogicalDevice fields.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.entity.device;

import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.entity.settings.GenericActuatorSettings;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "LD", strict = false)
public class GenericActuator extends Actuator {

    /**
     * No initializer, so on objects built in code this stays null until the setter runs.
     */
    @Element(name = "DOfStgs")
    protected GenericActuatorSettings DefaultOffSettings;

    public GenericActuatorSettings getDefaultOffSettings() {
        return DefaultOffSettings;
    }

    public void setDefaultOffSettings(GenericActuatorSettings defaultOffSettings) {
        DefaultOffSettings = defaultOffSettings;
    }
}
