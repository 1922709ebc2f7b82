package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.role;

import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * One role of the logged-in user, as listed in the login reply.
 */
@Root(name = "ShcRole", strict = false)
public class ShcRole {

	/**
	 * Optional text, so an empty element leaves "". There is no getter.
	 */
	@Text(required = false)
	protected String Role = "";

}
