/*
 * Abstract device base adding a required ActCls element to the LogicalDevice fields; switch,
 * thermostat, valve, roller shutter and generic actuators extend it.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.entity.device;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "LD", strict = false)
public abstract class Actuator extends LogicalDevice {

    @Element(name = "ActCls")
    protected String ActuatorClass = "";

    public String getActuatorClass() {
        return ActuatorClass;
    }

    public void setActuatorClass(String actuatorClass) {
        ActuatorClass = actuatorClass;
    }
}
