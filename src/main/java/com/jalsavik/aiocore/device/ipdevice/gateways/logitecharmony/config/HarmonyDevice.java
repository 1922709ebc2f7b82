package com.jalsavik.aiocore.device.ipdevice.gateways.logitecharmony.config;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One device of the hub: its id, name, type, remote templates and commands, each a local command
 * name with the hub's action (colons already doubled), in the hub's order.
 */
public class HarmonyDevice {
	private String id;
	private String name;
	private String type;
	private String tpls;
	/**
	 * LinkedHashMap keeps the commands in the order they were added, which is the hub's order.
	 */
	private Map<String, String> commands = new LinkedHashMap<String, String>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTpls() {
		return tpls;
	}

	public void setTpls(String tpls) {
		this.tpls = tpls;
	}

	/**
	 * Returns the live map, so changes to it change this device.
	 */
	public Map<String, String> getCommands() {
		return commands;
	}

	/**
	 * A repeated name replaces the action but keeps the name's first position.
	 */
	public void addCommand(String name, String action) {
		commands.put(name, action);
	}

}
