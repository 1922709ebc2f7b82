package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.entity.settings;

import org.simpleframework.xml.Root;

/**
 * One entry of a push-button sensor's assignment list; its content is not read.
 */
@Root(name = "ButtonAssignment", strict = false)
public class ButtonAssignment {
}
