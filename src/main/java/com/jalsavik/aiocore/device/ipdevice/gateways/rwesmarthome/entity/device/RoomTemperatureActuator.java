/*
 * Reads LD elements as an Actuator; strict false skips unmapped XML.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.entity.device;

import org.simpleframework.xml.Root;

@Root(name = "LD", strict = false)
public class RoomTemperatureActuator extends Actuator {
}
