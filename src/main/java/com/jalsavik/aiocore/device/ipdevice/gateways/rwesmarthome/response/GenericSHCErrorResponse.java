package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.response;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Generic error reply with three required attributes, Assembly and Module as text and Code as an
 * integer, plus the shared envelope fields.
 */
@Root(name = "BaseReponse", strict = false)
public class GenericSHCErrorResponse extends BaseResponse {

	@Attribute(name = "Assembly")
	protected String Assembly = "";

	@Attribute(name = "Module")
	protected String Module = "";
	/**
	 * Parsed as an int, so non-numeric text in this attribute makes reading fail.
	 */
	@Attribute(name = "Code")
	protected int Code;

	public String getAssembly() {
		return Assembly;
	}

	public void setAssembly(String assembly) {
		Assembly = assembly;
	}

	public String getModule() {
		return Module;
	}

	public void setModule(String module) {
		Module = module;
	}

	public int getCode() {
		return Code;
	}

	public void setCode(int code) {
		Code = code;
	}

}
