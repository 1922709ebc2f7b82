/*
 * Maps a LogicalDeviceStatesChangedNotification XML element to an object through Simple XML
 * annotations. Two attributes become fields, and the LogicalDeviceStates child list becomes a list
 * of LogicalDeviceState entries. Non-strict mode ignores elements and attributes that have no
 * matching field instead of failing the parse.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.notification;

import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.entity.LogicalDeviceState;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "LogicalDeviceStatesChangedNotification", strict = false)
public class LogicalDeviceStatesChangedNotification {

    @Attribute(name = "NotificationId")
    protected String NotificationId = "";

    /**
     * Parsed as a double, so a version written as 1.60 reads back as 1.6.
     */
    @Attribute(name = "Version")
    protected double Version;

    /**
     * Starts as an empty list; the getter returns this same list, not a copy.
     */
    @ElementList(name = "LogicalDeviceStates")
    public List<LogicalDeviceState> LogicalDeviceStates = new ArrayList<LogicalDeviceState>();

    public LogicalDeviceStatesChangedNotification() {
    }

    public String getNotificationId() {
        return NotificationId;
    }

    public void setNotificationId(String notificationId) {
        this.NotificationId = notificationId;
    }

    public double getVersion() {
        return Version;
    }

    public void setVersion(double version) {
        this.Version = version;
    }

    public List<LogicalDeviceState> getLogicalDeviceStates() {
        return LogicalDeviceStates;
    }

    public void setLogicalDeviceStates(List<LogicalDeviceState> logicalDeviceStates) {
        this.LogicalDeviceStates = logicalDeviceStates;
    }
}
