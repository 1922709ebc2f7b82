package com.jalsavik.aiocore.device.ipdevice.gateways;

import com.jalsavik.aiocore.Command;
import com.jalsavik.aiocore.device.Device;
import com.jalsavik.aiocore.logger.Logger;
import com.jalsavik.aiocore.logger.LoggerFactory;

import java.lang.reflect.Proxy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Builds gateways, commands and state queries the way the resolver and the command handler do. */
final class Gateways {

	/** Loggers that drop every message, for the gateways that log without a null check. */
	static final LoggerFactory LOGGERS = (type, owner) -> (Logger) Proxy.newProxyInstance(
			Logger.class.getClassLoader(), new Class<?>[] { Logger.class }, (proxy, method, args) -> null);

	private Gateways() {
	}

	/**
	 * The type doubles as the gateway id.
	 */
	static <T extends Gateway> T at(T gateway, String type, int port) {
		gateway.id = type;
		gateway.type = type;
		gateway.ipAddress = "127.0.0.1";
		gateway.port = String.valueOf(port);
		return gateway;
	}

	/** "location.device.function" for the device with this type, address and data. */
	static Command command(String expression, String type, String address, String data) {
		Device device = new Device();
		device.type = type;
		device.address = address;
		device.data = data;
		// Every device sits behind gateway "gw".
		device.gateway = "gw";
		Command command = new Command(expression, false);
		command.putParameter(Command.PARAMETER_DEVICE, device);
		return command;
	}

	/**
	 * A CODE device with an empty address and data "tv"; the code itself is set on the command.
	 */
	static Command code(String expression, String code) {
		Command command = command(expression, "CODE", "", "tv");
		command.setCode(code);
		return command;
	}

	/** Pairs of stateDevice, type, address, data, each group of four one query. */
	static List<Map<String, String>> states(String... fields) {
		List<Map<String, String>> states = new ArrayList<>();
		// Fields must come in fours; a shorter tail throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < fields.length; i += 4) {
			Map<String, String> state = new HashMap<>();
			state.put("stateDevice", fields[i]);
			state.put("type", fields[i + 1]);
			state.put("address", fields[i + 2]);
			state.put("data", fields[i + 3]);
			states.add(state);
		}
		return states;
	}
}
