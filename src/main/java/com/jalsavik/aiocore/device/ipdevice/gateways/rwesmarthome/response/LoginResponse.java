/*
 * Login reply carrying the user's roles as a list of ShcRole entries under a required UserRoles
 * element.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.response;

import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.role.ShcRole;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "BaseReponse", strict = false)
public class LoginResponse extends BaseResponse {

	/**
	 * Starts empty; the getter exposes the live list and the setter replaces it.
	 */
	@ElementList(name = "UserRoles")
	protected List<ShcRole> UserRoles = new ArrayList<ShcRole>();

	public List<ShcRole> getUserRoles() {
		return UserRoles;
	}

	public void setUserRoles(List<ShcRole> UserRoles) {
		this.UserRoles = UserRoles;
	}

}
