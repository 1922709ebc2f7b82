/*
 * Profile variant carrying a list of SetPoint entries read from a required SetPoints wrapper.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.entity.profiles;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "Profile", strict = false)
public class TimeProfile extends Profile {

    /**
     * Entry element names come from SetPoint's root mapping, so each item is a SetPoint element.
     */
    @ElementList(name = "SetPoints")
    protected List<SetPoint> SetPoints = new ArrayList<>();

    public List<SetPoint> getSetPoints() {
        return SetPoints;
    }

    public void setSetPoints(List<SetPoint> setPoints) {
        SetPoints = setPoints;
    }
}
