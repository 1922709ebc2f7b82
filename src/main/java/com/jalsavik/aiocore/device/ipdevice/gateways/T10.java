/*
 * Sends device commands to a gateway as one HTTP GET on /send carrying system, hc1, addr, value
 * and an optional hc2, with the inherited user and password. It reports only whether the request
 * succeeded. sendCommand takes the type and address from the Command's device parameter and the
 * command's function, and passes them to send, which maps the command text to a numeric value.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways;

import com.jalsavik.aiocore.Command;
import com.jalsavik.aiocore.ExecuteCommandResultEvent;
import com.jalsavik.aiocore.device.Device;
import com.jalsavik.aiocore.logger.LoggerFactory;
import com.jalsavik.aiocore.transmission.http.HttpClient;
import com.jalsavik.aiocore.transmission.http.HttpClientFactory;

public class T10 extends Gateway {

	public T10(HttpClientFactory httpFactory, LoggerFactory loggerFactory) {
		if (httpFactory != null) {
			this.httpClient = httpFactory.getHttpClient(HttpClientFactory.HttpClientType.DEFAULT);
		}
		
		if (loggerFactory != null) {
			this.logger = loggerFactory.getLogger(LoggerFactory.LoggerType.DEFAULT, T10.class);
		}
	}
	
	@Override
	public synchronized ExecuteCommandResultEvent sendCommand(Command command) {
		Device device = (Device) command.getParameter("device");
		boolean success = send(command.getFunction(), device.type, device.address, command);
		
		ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this,  success, command, null);
		return event;
	}
	
	private boolean send(String command, String system, String address, Command cmd) {
		String value = "0";
		String hc1 = "0";
		String addr = "0";
		String hc2 = null;
		// An address "a.b.c" gives hc1 a, hc2 b and addr c; any other shape keeps hc1 and addr at
		// "0" and sends no hc2.
		String[] addrParts = address.split("\\.");
		if (addrParts.length == 3) {
			hc1 = addrParts[0];
			hc2 = addrParts[1];
			addr = addrParts[2];
		}
		
		// For system "2", a percentage picks a code by tens, so "45%" parses to 45 and gives "8";
		// text that is not a number returns false.
		if ("2".equals(system)) {
			if ("on".equals(command)) {
				value = "17";
			} else if ("off".equals(command)) {
				value = "0";
			} else if ("up".equals(command)) {
				value = "19";
			} else if ("down".equals(command)) {
				value = "20";
			} else if ("toggle".equals(command)) {
				value = "18";
			} else {
				if (command.contains("%")) {
					command = command.replaceAll("%", "");
				}
				
				int val;
				try {
					val = Integer.parseInt(command);
				} catch (NumberFormatException e) {
					return false;
				}
				if (val == 100) {
					value = "16";
				} else if (val >= 90) {
					value = "15";
				} else if (val >= 80) {
					value = "14";
				} else if (val >= 70) {
					value = "13";
				} else if (val >= 60) {
					value = "12";
				} else if (val >= 50) {
					value = "10";
				} else if (val >= 40) {
					value = "8";
				} else if (val >= 30) {
					value = "6";
				} else if (val >= 20) {
					value = "4";
				} else if (val >= 10) {
					value = "1";
				} else {
					value = "0";
				}
			}
		} else {
			// Other systems know only on (255) and off; any other command sends 0.
			if ("on".equals(command)) {
				value = "255";
			} else if ("off".equals(command)) {
				value = "0";
			}
		}

		String url = String.format("http://%s:%s/send?system=%s&hc1=%s&addr=%s&value=%s", this.ipAddress, this.port, system, hc1, addr, value);
		// hc2 is appended through a second format call on the finished URL.
		if (hc2 != null) {
			url = url + "&hc2=%s";
			url = String.format(url, hc2);
		}
		boolean success = sendHttpRequestIgnoreResponse(HttpClient.HttpRequestType.GET, url, null, this.user, this.password, null);
		
		return success;
	}
}
