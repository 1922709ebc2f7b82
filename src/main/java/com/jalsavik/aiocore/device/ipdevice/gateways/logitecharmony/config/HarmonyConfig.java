/*
 * Plain holder for a list of devices and a list of activities.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.logitecharmony.config;

import java.util.List;

public class HarmonyConfig {
	private List<HarmonyDevice> devices;
	private List<HarmonyActivity> activities;

	public List<HarmonyDevice> getDevices() {
		return devices;
	}

	/**
	 * Stores the caller's list itself, not a copy; both getters return null until their setter
	 * runs.
	 */
	public void setDevices(List<HarmonyDevice> devices) {
		this.devices = devices;
	}

	public List<HarmonyActivity> getActivities() {
		return activities;
	}

	public void setActivities(List<HarmonyActivity> activities) {
		this.activities = activities;
	}

}
