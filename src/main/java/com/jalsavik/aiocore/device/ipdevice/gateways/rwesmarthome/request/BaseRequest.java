/*
 * Common envelope for every message sent to the gateway: the subclasses named in the class-level
 * list add their own payload, while this class carries version, request id, configuration version
 * and session id as XML attributes. The xsi and xsd namespace prefixes are declared once here for
 * all subclasses, and lenient parsing (strict=false) lets unknown elements and attributes pass.
 * toString renders any request through the shared Util helper.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.request;

import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.util.Util;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.xml.annotation.Include;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.xml.annotation.IncludeList;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

@IncludeList({ @Include(reference = LoginRequest.class), @Include(reference = GetAllLogicalDeviceStatesRequest.class),
		@Include(reference = GetEntitiesRequest.class), @Include(reference = NotificationRequest.class),
		@Include(reference = ProbeShcRequest.class), @Include(reference = SetActuatorStatesRequest.class),
		@Include(reference = GetAllPhysicalDeviceStatesRequest.class) })
@NamespaceList({ @Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi"),
		@Namespace(reference = "http://www.w3.org/2001/XMLSchema", prefix = "xsd") })
@Root(name = "BaseReponse", strict = false)
public abstract class BaseRequest {
	// Required attribute with no default value, unlike RequestId, which starts as an empty string.
	@Attribute(name = "Version")
	protected String Version;
	@Attribute(name = "RequestId")
	protected String RequestId = "";
	// Optional; as a primitive it holds 0 until set or read.
	@Attribute(name = "BasedOnConfigVersion", required = false)
	protected int BasedOnConfigVersion;
	// Optional and null until a caller sets it.
	@Attribute(name = "SessionId", required = false)
	protected String SessionId;

	public String getVersion() {
		return Version;
	}

	public void setVersion(String version) {
		Version = version;
	}

	public String getRequestId() {
		return RequestId;
	}

	public void setRequestId(String requestId) {
		RequestId = requestId;
	}

	public int getBasedOnConfigVersion() {
		return BasedOnConfigVersion;
	}

	public void setBasedOnConfigVersion(int basedOnConfigVersion) {
		BasedOnConfigVersion = basedOnConfigVersion;
	}

	public String getSessionId() {
		return SessionId;
	}

	public void setSessionId(String sessionId) {
		SessionId = sessionId;
	}

	// Delegates to Util.toString; any exception is caught and its message returned instead, which
	// can be null when the exception carries no message, so printing a request never throws from
	// here.
	public String toString() {
		try {
			return Util.toString(this);
		} catch (Exception ex) {
			return ex.getMessage();
		}
	}
}
