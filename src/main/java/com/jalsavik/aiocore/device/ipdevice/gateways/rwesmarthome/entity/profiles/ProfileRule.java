/*
 * Entity for a Profile element holding an Id and a Containers list of ConditionalContainer items;
 * unlike the profile variants, it does not extend Profile.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.entity.profiles;

import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.container.ConditionalContainer;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "Profile", strict = false)
public class ProfileRule {

    @Element(name = "Id")
    protected String Id = "";

    /**
     * No entry name is given, so item element names come from the item type's own mapping. The
     * Containers wrapper itself is required.
     */
    @ElementList(name = "Containers")
    protected List<ConditionalContainer> Containers = new ArrayList<>();

    public String getId() {
        return Id;
    }

    public void setId(String id) {
        Id = id;
    }

    public List<ConditionalContainer> getContainers() {
        return Containers;
    }

    public void setContainers(List<ConditionalContainer> containers) {
        Containers = containers;
    }
}
