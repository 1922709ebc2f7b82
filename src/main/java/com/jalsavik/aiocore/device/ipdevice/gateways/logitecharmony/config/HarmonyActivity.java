package com.jalsavik.aiocore.device.ipdevice.gateways.logitecharmony.config;

/**
 * One activity of the hub; its id is what starting it sends.
 */
public class HarmonyActivity {
	private String name;
	private String id;

	/**
	 * Name and id are fixed at construction, and there are no setters.
	 */
	public HarmonyActivity(String name, String id) {
		this.name = name;
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public String getId() {
		return id;
	}

}
