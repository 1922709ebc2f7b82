/*
 * Describes one device model read from the device XML: public fields hold its URLs, ports and type
 * strings, commands maps key ids to codes, and configs maps version ids to child DeviceInfo
 * entries.
 */
package com.jalsavik.aiocore.device;

import java.util.HashMap;
import java.util.Map;

public class DeviceInfo implements Cloneable {

	public String id;

	public String controlUrl;

	public String controlPostdata;

	public String imageUrl;

	public String mjpegUrl;

	public String irccControlUrl;

	public String srcrControlUrl;

	public String pnccontrolurl;
	
	public String tcpType;

	public String udpType;

	public String upnpType;

	public String controlPort;

	public String lock;

	protected Map<String, String> commands;

	protected Map<String, DeviceInfo> configs;

	public boolean isCam;

	public String link;

	public DeviceInfo() {
		this.commands = new HashMap<String, String>();
		this.configs = new HashMap<String, DeviceInfo>();
		this.isCam = false;
	}

	public void putKey(String key, String code) {
		this.commands.put(key, code);
	}

	public String getCode(String key) {
		return commands.get(key);
	}

	public Map<String, String> getCommands() {
		return commands;
	}

	/**
	 * Get-or-create: returns the stored entry for this version, first adding an empty DeviceInfo
	 * if there is none, so the caller can fill it in place.
	 */
	public DeviceInfo putVersion(String version) {
		if (configs.containsKey(version)) {
			return configs.get(version);
		} else {
			configs.put(version, new DeviceInfo());
			return configs.get(version);
		}
	}

	public DeviceInfo getVersion(String version) {
		return configs.get(version);
	}

	/**
	 * Object.clone is shallow, so the copy shares the commands and configs maps with this
	 * instance.
	 */
	@Override
	public DeviceInfo clone() {
		try {
			return (DeviceInfo) super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

}
