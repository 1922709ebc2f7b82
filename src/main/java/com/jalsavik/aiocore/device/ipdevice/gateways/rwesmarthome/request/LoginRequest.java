package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.request;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Opens a session. The password goes out already encoded (Base64 of its SHA-256 digest), or
 * empty.
 */
@Root(name = "BaseRequest", strict = false)
public class LoginRequest extends BaseRequest {

	@Attribute(name = "UserName")
	protected String UserName;

	@Attribute(name = "UserPassword")
	protected String UserPassword;

	/**
	 * Stores the password as given. The caller does the encoding.
	 */
	public LoginRequest(String userName, String encodedPassword) {
		UserName = userName;
		UserPassword = encodedPassword;
	}

}
