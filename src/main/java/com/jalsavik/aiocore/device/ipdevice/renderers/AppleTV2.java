package com.jalsavik.aiocore.device.ipdevice.renderers;

import com.jalsavik.aiocore.Command;
import com.jalsavik.aiocore.ExecuteCommandResultEvent;
import com.jalsavik.aiocore.device.ipdevice.IPDevice;
import com.jalsavik.aiocore.logger.Logger;
import com.jalsavik.aiocore.logger.LoggerFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Remote for a media renderer on port 3689: the code of the function is put into the control URL
 * of the device info ("%@") and requested with GET; a status below 400 counts as success.
 */
public class AppleTV2 extends IPDevice {

	private Logger logger;

	public AppleTV2(LoggerFactory loggerFactory) {
		if (loggerFactory != null) {
			logger = loggerFactory.getLogger(LoggerFactory.LoggerType.DEFAULT, AppleTV2.class);
		}
	}

	@Override
	public synchronized ExecuteCommandResultEvent sendCommand(Command command) {
		String code = deviceInfo.getCode(command.getFunction());
		// Fails without any network call when either part is missing.
		if (code == null || deviceInfo.controlUrl == null) {
			return new ExecuteCommandResultEvent(this, false, command, "code or controlUrl is null");
		}
		try {
			URL url = new URL(String.format("http://%s:%s%s", ipAddress, port, deviceInfo.controlUrl.replace("%@", code)));
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// Connect within 1 s, answer within 2 s.
			conn.setConnectTimeout(1000);
			conn.setReadTimeout(2000);
			// This call opens the connection and sends the GET; the body is never read.
			int status = conn.getResponseCode();
			conn.disconnect();
			return new ExecuteCommandResultEvent(this, status < 400, command, status < 400 ? null : "httpRspCode: " + status);
		} catch (IOException e) {
			if (logger != null) {
				logger.error("", e);
			}
			return new ExecuteCommandResultEvent(this, false, command, e.getMessage());
		}
	}
}
