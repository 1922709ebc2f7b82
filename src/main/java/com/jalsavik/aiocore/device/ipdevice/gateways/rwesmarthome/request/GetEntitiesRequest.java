package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.request;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Request whose single payload is an EntityType child element naming the kind of entity wanted.
 */
@Root(name = "BaseRequest", strict = false)
public class GetEntitiesRequest extends BaseRequest {
	/**
	 * Required element; empty by default until set.
	 */
	@Element(name = "EntityType")
	protected String EntityType = "";

	public String getEntityType() {
		return EntityType;
	}

	public void setEntityType(String entityType) {
		EntityType = entityType;
	}

}
