/*
 * Common envelope for every reply read from the gateway: the class-level list names the concrete
 * response types, from login and acknowledgements to device states, entities and several error
 * forms, and this class holds the attributes they share. Parsing is lenient, since strict=false
 * lets unknown elements and attributes pass without failure. The xsi and xsd namespace prefixes
 * are declared here once, and toString renders any reply through the shared Util helper.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.response;

import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.util.Util;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.xml.annotation.Include;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.xml.annotation.IncludeList;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

@IncludeList({ @Include(reference = LoginResponse.class), @Include(reference = AcknowledgeResponse.class),
		@Include(reference = AuthenticationErrorResponse.class),
		@Include(reference = VersionMismatchErrorResponse.class), @Include(reference = ControlResultResponse.class),
		@Include(reference = GetAllLogicalDeviceStatesResponse.class),
		@Include(reference = GetAllPhysicalDeviceStatesResponse.class), @Include(reference = GetEntitiesResponse.class),
		@Include(reference = GenericSHCErrorResponse.class) })
@NamespaceList({ @Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi"),
		@Namespace(reference = "http://www.w3.org/2001/XMLSchema", prefix = "xsd") })
@Root(name = "BaseReponse", strict = false)
public abstract class BaseResponse {

	// Required on read: a reply without a Version attribute fails to deserialize.
	@Attribute(name = "Version")
	protected String Version;
	@Attribute(name = "CorrespondingRequestId")
	protected String CorrespondingRequestId = "";
	// Optional; stays 0 when the reply omits it.
	@Attribute(name = "CurrentConfigurationVersion", required = false)
	protected int CurrentConfigurationVersion;
	// Optional; keeps the empty-string default rather than null when the reply has no SessionId.
	@Attribute(name = "SessionId", required = false)
	protected String SessionId = "";

	public String getVersion() {
		return Version;
	}

	public void setVersion(String version) {
		Version = version;
	}

	public String getCorrespondingRequestId() {
		return CorrespondingRequestId;
	}

	public void setCorrespondingRequestId(String correspondingRequestId) {
		CorrespondingRequestId = correspondingRequestId;
	}

	public int getCurrentConfigurationVersion() {
		return CurrentConfigurationVersion;
	}

	public void setCurrentConfigurationVersion(int currentConfigurationVersion) {
		CurrentConfigurationVersion = currentConfigurationVersion;
	}

	public String getSessionId() {
		return SessionId;
	}

	public void setSessionId(String SessionId) {
		this.SessionId = SessionId;
	}

	// Same fallback as the request side: any exception from Util.toString is replaced by its
	// message.
	public String toString() {
		try {
			return Util.toString(this);
		} catch (Exception ex) {
			return ex.getMessage();
		}
	}

}
