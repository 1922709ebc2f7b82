/*
 * Reply with no fields beyond the shared BaseResponse attributes.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.response;

import org.simpleframework.xml.Root;

@Root(name = "BaseReponse", strict = false)
public class AcknowledgeResponse extends BaseResponse {

}
