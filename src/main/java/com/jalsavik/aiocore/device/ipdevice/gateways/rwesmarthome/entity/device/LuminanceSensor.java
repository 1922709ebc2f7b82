/*
 * Luminance sensor entity carrying only the inherited LogicalDevice fields.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.entity.device;

import org.simpleframework.xml.Root;

@Root(name = "LD", strict = false)
public class LuminanceSensor extends LogicalDevice {
}
