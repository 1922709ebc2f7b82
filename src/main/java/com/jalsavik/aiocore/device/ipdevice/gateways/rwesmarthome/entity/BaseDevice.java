/*
 * Simple XML data object for a device record: ids, an optional friendly name, two property lists,
 * and discovery and acceptance times. FriendlyName and ProtocolSpecificProperties are the only
 * optional fields. Every other mapped field must be present when reading. The time values are kept
 * as raw strings and are not parsed here.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.entity;

import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.property.Property;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "BaseDevice", strict = false)
public class BaseDevice {

	@Element(name = "Id")
	protected String Id;
	@Element(name = "FriendlyName", required = false)
	protected String FriendlyName;
	@Element(name = "ProtocolId")
	protected String ProtocolId;
	/**
	 * Public as well as exposed through accessors, so callers can replace or change the list
	 * either way. It starts empty rather than null.
	 */
	@ElementList(name = "AddInProperties")
	public List<Property> AddInProperties = new ArrayList<Property>();
	/**
	 * Optional in XML. It starts as an empty list, so when the element is absent it can still be
	 * iterated without a null check.
	 */
	@ElementList(name = "ProtocolSpecificProperties", required = false)
	public List<Property> ProtocolSpecificProperties = new ArrayList<Property>();
	@Element(name = "AppId")
	protected String AppId;
	/**
	 * Stored exactly as read, together with TimeOfAcceptance; any date format is left to callers.
	 */
	@Element(name = "TimeOfDiscovery")
	protected String TimeOfDiscovery;
	@Element(name = "TimeOfAcceptance")
	protected String TimeOfAcceptance;

	public String getId() {
		return Id;
	}

	public void setId(String id) {
		Id = id;
	}

	public String getFriendlyName() {
		return FriendlyName;
	}

	public void setFriendlyName(String friendlyName) {
		FriendlyName = friendlyName;
	}

	public String getProtocolId() {
		return ProtocolId;
	}

	public void setProtocolId(String protocolId) {
		ProtocolId = protocolId;
	}

	public List<Property> getAddInProperties() {
		return AddInProperties;
	}

	public void setAddInProperties(List<Property> addInProperties) {
		AddInProperties = addInProperties;
	}

	public List<Property> getProtocolSpecificProperties() {
		return ProtocolSpecificProperties;
	}

	public void setProtocolSpecificProperties(List<Property> protocolSpecificProperties) {
		ProtocolSpecificProperties = protocolSpecificProperties;
	}

	public String getAppId() {
		return AppId;
	}

	public void setAppId(String appId) {
		AppId = appId;
	}

	public String getTimeOfDiscovery() {
		return TimeOfDiscovery;
	}

	public void setTimeOfDiscovery(String timeOfDiscovery) {
		TimeOfDiscovery = timeOfDiscovery;
	}

	public String getTimeOfAcceptance() {
		return TimeOfAcceptance;
	}

	public void setTimeOfAcceptance(String timeOfAcceptance) {
		TimeOfAcceptance = timeOfAcceptance;
	}

}
