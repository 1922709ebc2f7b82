package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.request;

import org.simpleframework.xml.Root;

/**
 * Carries no fields of its own; everything sent comes from BaseRequest.
 */
@Root(name = "BaseRequest", strict = false)
public class ProbeShcRequest extends BaseRequest {

}
