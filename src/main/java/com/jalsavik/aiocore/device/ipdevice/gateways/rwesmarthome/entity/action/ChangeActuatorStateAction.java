/*
 * Action subtype holding the target state as a list of settings, kept in a required TargetState
 * wrapper of ActuatorSettings entries.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.entity.action;

import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.entity.settings.Settings;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "Action", strict = false)
public class ChangeActuatorStateAction extends Action {

    @ElementList(name = "TargetState", entry = "ActuatorSettings")
    protected List<Settings> TargetState = new ArrayList<>();

    /**
     * Returns the stored list itself, so edits by the caller change this action.
     */
    public List<Settings> getTargetState() {
        return TargetState;
    }

    public void setTargetState(List<Settings> targetState) {
        TargetState = targetState;
    }
}
