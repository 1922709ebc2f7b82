/*
 * Error reply reporting two required text attributes, the detected and the expected version,
 * alongside the shared envelope.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.response;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "BaseReponse", strict = false)
public class VersionMismatchErrorResponse extends BaseResponse {

	/**
	 * Both are kept as raw strings; no version comparison happens in this class.
	 */
	@Attribute(name = "DetectedVersion")
	protected String DetectedVersion = "";
	@Attribute(name = "ExpectedVersion")
	protected String ExpectedVersion = "";

	public String getDetectedVersion() {
		return DetectedVersion;
	}

	public void setDetectedVersion(String detectedVersion) {
		DetectedVersion = detectedVersion;
	}

	public String getExpectedVersion() {
		return ExpectedVersion;
	}

	public void setExpectedVersion(String expectedVersion) {
		ExpectedVersion = expectedVersion;
	}

}
