/*
 * Reply describing the gateway configuration: a ConfigurationVersion number plus the locations
 * under LCs and the logical devices under LDs, each mapped to its entity type.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.response;

import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.entity.Location;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.entity.device.LogicalDevice;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "BaseReponse", strict = false)
public class GetEntitiesResponse extends BaseResponse {

	/**
	 * Required here, unlike the optional CurrentConfigurationVersion inherited from BaseResponse.
	 */
	@Attribute(name = "ConfigurationVersion")
	protected int ConfigurationVersion;
	/**
	 * Both lists start empty and are required on read; setters replace the references without
	 * copying.
	 */
	@ElementList(name = "LCs")
	protected List<Location> Locations = new ArrayList<Location>();
	@ElementList(name = "LDs")
	protected List<LogicalDevice> LogicalDevices = new ArrayList<LogicalDevice>();

	public int getConfigurationVersion() {
		return ConfigurationVersion;
	}

	public void setConfigurationVersion(int configurationVersion) {
		ConfigurationVersion = configurationVersion;
	}

	public List<Location> getLocations() {
		return Locations;
	}

	public void setLocations(List<Location> Locations) {
		this.Locations = Locations;
	}

	public List<LogicalDevice> getLogicalDevices() {
		return LogicalDevices;
	}

	public void setLogicalDevices(List<LogicalDevice> LogicalDevices) {
		this.LogicalDevices = LogicalDevices;
	}

}
