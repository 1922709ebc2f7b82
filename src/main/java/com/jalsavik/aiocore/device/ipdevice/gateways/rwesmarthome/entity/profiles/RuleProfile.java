package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.entity.profiles;

import org.simpleframework.xml.Root;

@Root(name = "Profile", strict = false)
public class RuleProfile extends Profile {


}
