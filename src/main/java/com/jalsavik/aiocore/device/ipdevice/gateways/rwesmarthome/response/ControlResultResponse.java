package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.response;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Reply holding a single required Result attribute as text, empty until read from the XML.
 */
@Root(name = "BaseReponse", strict = false)
public class ControlResultResponse extends BaseResponse {
	@Attribute(name = "Result")
	protected String Result = "";

	public String getResult() {
		return Result;
	}

	public void setResult(String result) {
		Result = result;
	}

}
