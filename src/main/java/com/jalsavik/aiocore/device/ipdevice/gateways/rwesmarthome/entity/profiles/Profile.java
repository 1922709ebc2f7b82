/*
 * Base XML entity for a profile: an IsVisible attribute, the Id, Name, State and LocationId
 * elements, and an ActuatorContainerIds list of guid entries. The event, rule and time variants
 * extend it, are named in the include annotation, and share the Profile root name. With strict set
 * to false, unknown elements are skipped when reading.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.entity.profiles;

import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.xml.annotation.Include;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.xml.annotation.IncludeList;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "Profile", strict = false)
@IncludeList({
        @Include(reference = EventProfile.class),
        @Include(reference = RuleProfile.class),
        @Include(reference = TimeProfile.class)
})
public class Profile {

    // Optional attribute: when it is missing, the primitive keeps Java's default of false, so an
    // absent flag reads as not visible.
    @Attribute(name = "IsVisible", required = false)
    protected boolean IsVisible;

    // Id, Name, State and LocationId are required elements; if any one is absent, reading the
    // whole profile fails.
    @Element(name = "Id")
    protected String Id = "";

    @Element(name = "Name")
    protected String Name = "";

    @Element(name = "State")
    protected String State = "";

    @Element(name = "LocationId")
    protected String LocationId = "";

    // Required wrapper of guid entries. No getter or setter exposes it here, so it is reached
    // through the protected field from subclasses or the same package.
    @ElementList(name = "ActuatorContainerIds", entry = "guid")
    protected List<String> ActuatorContainerIds = new ArrayList<>();

    public String getId() {
        return Id;
    }

    public void setId(String id) {
        this.Id = id;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        this.Name = name;
    }

    public String getState() {
        return State;
    }

    public void setState(String state) {
        State = state;
    }

    public String getLocationId() {
        return LocationId;
    }

    public void setLocationId(String locationId) {
        this.LocationId = locationId;
    }

    public boolean isIsVisible() {
        return IsVisible;
    }

    public void setIsVisible(boolean isVisible) {
        IsVisible = isVisible;
    }
}
