/*
 * Error reply carrying one required Error attribute, so a reply missing it fails to deserialize
 * into this type.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.response;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "BaseReponse", strict = false)
public class AuthenticationErrorResponse extends BaseResponse {

	@Attribute(name = "Error")
	protected String Error = "";

	public String getError() {
		return Error;
	}

	public void setError(String error) {
		Error = error;
	}

}
