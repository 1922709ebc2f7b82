package com.jalsavik.aiocore.device.ipdevice.gateways;

import com.jalsavik.aiocore.device.ipdevice.IPDevice;
import com.jalsavik.aiocore.logger.Logger;
import com.jalsavik.aiocore.transmission.http.HttpClient;
import com.jalsavik.aiocore.transmission.tcp.TcpClient;

import java.util.HashMap;
import java.util.Map;

/**
 * A gateway that sends the commands of the devices behind it. Subclasses set the clients they
 * talk through.
 */
public abstract class Gateway extends IPDevice {

	protected Logger logger;

	protected HttpClient httpClient;

	protected TcpClient tcpClient;

	/**
	 * Sends the request and returns the response body on status 200, else null. A null user or
	 * password is sent as "" (the clients see to that).
	 */
	protected byte[] sendHttpSynRequest(HttpClient.HttpRequestType method, String url, byte[] body,
			String usr, String psw, HashMap<String, String> properties) {
		// Waits up to 10 s to connect and 20 s to read, and reads the body.
		return sendHttpRequest(method, url, body, usr, psw, properties, 10000, 20000, true);
	}

	/**
	 * Returns true once the request is sent and a status is read, whatever the status.
	 */
	protected boolean sendHttpRequestIgnoreResponse(HttpClient.HttpRequestType method, String url,
			byte[] body, String usr, String psw, HashMap<String, String> properties) {
		// Waits up to 1 s to connect and 10 s to read, and skips the body. Any status, even 500,
		// returns true.
		return sendHttpRequest(method, url, body, usr, psw, properties, 1000, 10000, false) != null;
	}

	/**
	 * Every call configures and then releases the one shared httpClient.
	 */
	private byte[] sendHttpRequest(HttpClient.HttpRequestType method, String url, byte[] body, String usr,
			String psw, Map<String, String> properties, int connTimeout, int readTimeout, boolean readBody) {
		if (httpClient == null) {
			if (logger != null)
				logger.error("httpclient is null");
			return null;
		}
		httpClient.setRequestMethod(method);
		httpClient.setUrl(url);
		httpClient.setUsrPsw(usr, psw, false);
		if (properties != null) {
			for (Map.Entry<String, String> property : properties.entrySet())
				httpClient.addRequestProperty(property.getKey(), property.getValue());
		}
		httpClient.setHttpConnTimeout(connTimeout);
		httpClient.setHttpReadTimeout(readTimeout);
		try {
			httpClient.sendRequest(body);
			int status = httpClient.getResponseCode();
			// An empty array, not null, so the caller can tell that a status was read.
			if (!readBody)
				return new byte[0];
			// Any status other than 200 gives null, as does a failure.
			return status == 200 ? httpClient.getResponseBody(1024) : null;
		} catch (Exception e) {
			if (logger != null)
				logger.error("request to " + url + " failed", e);
			return null;
		} finally {
			// Runs on every path, including the early return without a body.
			httpClient.release();
		}
	}
}
