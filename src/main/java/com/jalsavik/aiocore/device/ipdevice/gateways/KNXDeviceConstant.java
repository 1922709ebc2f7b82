/*
 * Maps the text tokens used for KNX gateway devices to enum constants for commands and device
 * types. KNXDeviceType.parse turns a type name into a type. KNXDeviceCommand.parse matches a
 * command string against the command tokens. When no token matches, it uses that type to pick a
 * default command, so a bare value such as "50" still gets an action for dimmers, blinds and EIS6
 * devices.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways;

public interface KNXDeviceConstant {
	/**
	 * KNX网关设备命令
	 */
	public enum KNXDeviceCommand {
		ON("on"), 
		OFF("off"), 
		TOGGLE("toggle"),// 开关
		TOGGLE_TO("toggleTo"), // 开关到
		ON_TO("onTo"), // 打开到
		UP("up"), 
		DOWN("down"), 
		DIM_UP("dimUp"),
		DIM_DOWN("dimDown"),
		MOVE_UP("moveUp"), 
		MOVE_DOWN("moveDown"), 
		MOVE_TO("moveTo"),// 窗帘控制,移动到
		SET_TO("setTo"), // 设置到
		UNDEFINED("");

		/**
		 * Token compared by parse; the field is public and not final.
		 */
		public String data;

		private KNXDeviceCommand(String data) {
			this.data = data;
		}

		/**
		 * Checks run in a fixed order and the first match wins. on, off, toggle, down and dimDown
		 * must match the whole string, ignoring case. The rest are case-sensitive prefix checks.
		 * The length guards demand text after the prefix ("toggleTo" has 8 characters, "onTo" 4,
		 * "moveTo" 6, "setTo" 5), so "onTo80" gives ON_TO while a bare "onTo" falls through.
		 */
		public final static KNXDeviceCommand parse(KNXDeviceType type,
				String data) {
			if (data == null || data.equals("")) {
				return UNDEFINED;
			}

			if (data.equalsIgnoreCase(KNXDeviceCommand.ON.data)) {
				return KNXDeviceCommand.ON;
			}
			if (data.equalsIgnoreCase(KNXDeviceCommand.OFF.data)) {
				return KNXDeviceCommand.OFF;
			}
			if (data.equalsIgnoreCase(KNXDeviceCommand.TOGGLE.data)) {
				return KNXDeviceCommand.TOGGLE;
			}
			if (data.length() > 8
					&& data.startsWith(KNXDeviceCommand.TOGGLE_TO.data)) {
				return KNXDeviceCommand.TOGGLE_TO;
			}
			if (data.length() > 4
					&& data.startsWith(KNXDeviceCommand.ON_TO.data)) {
				return KNXDeviceCommand.ON_TO;
			}
			if (data.startsWith(KNXDeviceCommand.UP.data)) {
				return KNXDeviceCommand.UP;
			}
			if (data.equalsIgnoreCase(KNXDeviceCommand.DOWN.data)) {
				return KNXDeviceCommand.DOWN;
			}
			if (data.startsWith(KNXDeviceCommand.DIM_UP.data)) {
				return KNXDeviceCommand.DIM_UP;
			}
			if (data.equalsIgnoreCase(KNXDeviceCommand.DIM_DOWN.data)) {
				return KNXDeviceCommand.DIM_DOWN;
			}
			if (data.startsWith(KNXDeviceCommand.MOVE_UP.data)) {
				return KNXDeviceCommand.MOVE_UP;
			}
			if (data.startsWith(KNXDeviceCommand.MOVE_DOWN.data)) {
				return KNXDeviceCommand.MOVE_DOWN;
			}
			if (data.length() > 6
					&& data.startsWith(KNXDeviceCommand.MOVE_TO.data)) {
				return KNXDeviceCommand.MOVE_TO;
			}
			if (data.length() > 5
					&& data.startsWith(KNXDeviceCommand.SET_TO.data)) {
				return KNXDeviceCommand.SET_TO;
			}

			// 根据设备类型，猜测功能
			if (type == KNXDeviceType.TYPE_DIMMER) {
				return KNXDeviceCommand.ON_TO;
			}
			if (type == KNXDeviceType.TYPE_BLIND) {
				return KNXDeviceCommand.MOVE_TO;
			}
			if (type == KNXDeviceType.TYPE_EIS6) {
				return KNXDeviceCommand.SET_TO;
			}

			return UNDEFINED;
		}
	}

	/**
	 * KNX网关设备类型
	 */
	public enum KNXDeviceType {
		TYPE_SWITCH("switch"), // 开关
		TYPE_DIMMER("dimmer"), // 调光
		TYPE_BLIND("blind"), // 窗帘，百叶窗类
		TYPE_EIS1("EIS1"),
		TYPE_EIS6("EIS6"),
		TYPE_EIS13("EIS13"),
		TYPE_EIS14("EIS14"),
		TYPE_EIS15("EIS15"),
		UNDEFINED(""); // 未定义

		public final String data;

		private KNXDeviceType(String data) {
			this.data = data;
		}

		/**
		 * Whole-string, case-insensitive match; only switch, dimmer, blind, EIS1 and EIS6 are
		 * recognised, so "EIS13", "EIS14" and "EIS15" return UNDEFINED.
		 */
		public final static KNXDeviceType parse(String data) {
			if (data == null || data.equals("")) {
				return UNDEFINED;
			}

			if (data.equalsIgnoreCase(KNXDeviceType.TYPE_SWITCH.data)) {
				return KNXDeviceType.TYPE_SWITCH;
			} else if (data.equalsIgnoreCase(KNXDeviceType.TYPE_DIMMER.data)) {
				return KNXDeviceType.TYPE_DIMMER;
			} else if (data.equalsIgnoreCase(KNXDeviceType.TYPE_BLIND.data)) {
				return KNXDeviceType.TYPE_BLIND;
			} else if (data.equalsIgnoreCase(KNXDeviceType.TYPE_EIS1.data)) {
				return KNXDeviceType.TYPE_EIS1;
			} else if (data.equalsIgnoreCase(KNXDeviceType.TYPE_EIS6.data)) {
				return KNXDeviceType.TYPE_EIS6;
			}

			return KNXDeviceType.UNDEFINED;
		}
	}
}
