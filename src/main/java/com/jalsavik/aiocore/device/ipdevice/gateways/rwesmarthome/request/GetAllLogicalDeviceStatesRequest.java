package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.request;

import org.simpleframework.xml.Root;

/**
 * Request with no payload beyond the shared envelope attributes from BaseRequest.
 */
@Root(name = "BaseRequest", strict = false)
public class GetAllLogicalDeviceStatesRequest extends BaseRequest {

}
