/*
 * Simple XML data object for a configuration document. It holds a version string, an integer
 * current-configuration value and a list of reference entries written as Device entries under
 * Devices.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "RWEConfig")
public class RWEConfig {

	@Element(name = "Version")
	private String Version;
	
	@Element(name = "CurrentConfig")
	private int CurrentConfig;
	
	@ElementList(name = "Devices", entry = "Device")
	private List<RWEIdReference> RWEIdReferences;

	public String getVersion() {
		return Version;
	}

	public void setVersion(String version) {
		Version = version;
	}

	public int getCurrentConfig() {
		return CurrentConfig;
	}

	public void setCurrentConfig(int currentConfig) {
		CurrentConfig = currentConfig;
	}

	public List<RWEIdReference> getRWEIdReferences() {
		return RWEIdReferences;
	}

	public void setRWEIdReferences(List<RWEIdReference> rWEIdReferences) {
		RWEIdReferences = rWEIdReferences;
	}

	/**
	 * Overload taking a Set. It creates the list on first use, then clears and refills it, so a
	 * list passed earlier through the List setter is emptied and reused. An empty set leaves the
	 * list empty.
	 */
	public void setRWEIdReferences(Set<RWEIdReference> refs) {
		if (RWEIdReferences == null) {
			RWEIdReferences = new ArrayList<RWEIdReference>();
		}
		RWEIdReferences.clear();
		
		RWEIdReferences.addAll(refs);
	}
}
