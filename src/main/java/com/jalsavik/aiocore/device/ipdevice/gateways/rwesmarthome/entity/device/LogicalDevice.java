/*
 * Base XML entity for a logical device: Id and optional BDId elements, Name and LCID attributes,
 * and an optional UDvIds list of guid entries. Subclasses add device-specific fields, and the
 * include annotation names them. Each shown subclass declares the root name LD, while this base
 * uses LogicalDevice. With strict set to false, child elements that match no field are skipped on
 * read rather than making it fail.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.entity.device;

import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.xml.annotation.Include;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.xml.annotation.IncludeList;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "LogicalDevice", strict = false)
@IncludeList({
        @Include(reference = Actuator.class),
        @Include(reference = HumiditySensor.class),
        @Include(reference = PushButtonSensor.class),
        @Include(reference = RoomHumiditySensor.class),
        @Include(reference = RoomTemperatureSensor.class),
        @Include(reference = SmokeDetectionSensor.class),
        @Include(reference = TimerSensor.class),
        @Include(reference = VirtualResidentSensor.class),
        @Include(reference = WindowDoorSensor.class),
        @Include(reference = GenericActuator.class),
        @Include(reference = RoomTemperatureActuator.class),
        @Include(reference = SwitchActuator.class),
        @Include(reference = ThermostatActuator.class),
        @Include(reference = ValveActuator.class),
        @Include(reference = TemperatureSensor.class),
        @Include(reference = LuminanceSensor.class),
        @Include(reference = RollerShutterActuator.class),
        @Include(reference = AlarmActuator.class),
        @Include(reference = DimmerActuator.class),
})
public class LogicalDevice {

    @Element(name = "Id")
    protected String Id = "";

    // Name and LCID are required attributes, so a device tag lacking either one fails to
    // deserialize.
    @Attribute(name = "Name")
    protected String Name = "";

    @Attribute(name = "LCID")
    protected String LocationId = "";

    // Optional: when BDId is absent the field keeps its empty-string default instead of becoming
    // null.
    @Element(name = "BDId",required = false)
    protected String BaseDeviceId = "";

    // Read from a UDvIds wrapper whose children are guid elements, so two guid entries give a list
    // of size two. An absent wrapper leaves the empty list.
    @ElementList(name = "UDvIds",entry = "guid",required = false)
    protected List<String> UnderlyingDevicesIds = new ArrayList<>();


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

    public String getLocationId() {
        return LocationId;
    }

    public void setLocationId(String locationId) {
        this.LocationId = locationId;
    }

    public String getBaseDeviceId() {
        return BaseDeviceId;
    }

    public void setBaseDeviceId(String baseDeviceId) {
        this.BaseDeviceId = baseDeviceId;
    }

    // Returns the stored list itself, so callers that add or remove ids change this device.
    public List<String> getUnderlyingDevicesIds() {
        return UnderlyingDevicesIds;
    }

    public void setUnderlyingDevicesIds(List<String> underlyingDevicesIds) {
        this.UnderlyingDevicesIds = underlyingDevicesIds;
    }
}
