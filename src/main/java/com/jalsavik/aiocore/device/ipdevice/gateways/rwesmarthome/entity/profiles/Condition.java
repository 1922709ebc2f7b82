/*
 * Empty entity for a Condition element; with strict off, any content it has is skipped on read.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.entity.profiles;

import org.simpleframework.xml.Root;

@Root(name = "Condition", strict = false)
public class Condition {
}
