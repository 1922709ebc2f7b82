/*
 * Tests HttpGetDevice against an HttpStandIn that answers "/" with 200 and "ok". The device helper
 * maps the function "power" to the key "KEY_POWER" and uses a control URL with a %@ slot. The
 * recorded request then shows the method, the key and any Authorization header. A further test
 * drives the HTTP clients directly, and the last checks failure without DeviceInfo or without a
 * running server.
 */
package com.jalsavik.aiocore.device.ipdevice.httpdevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalsavik.aiocore.Command;
import com.jalsavik.aiocore.device.DeviceInfo;
import com.jalsavik.aiocore.transmission.http.HttpClient;
import com.jalsavik.aiocore.transmission.http.HttpClientFactory;
import com.jalsavik.aiocore.transmission.http.HttpClientFactoryImpl;

import org.junit.After;
import org.junit.Test;

import standin.HttpStandIn;

public class HttpGetDeviceTest {

	private final HttpStandIn standIn;

	public HttpGetDeviceTest() throws Exception {
		standIn = new HttpStandIn("127.0.0.1", 0).reply("/", 200, "ok");
	}

	@After
	public void stop() {
		standIn.stop();
	}

	private HttpGetDevice device(String user) {
		HttpGetDevice device = new HttpGetDevice(new HttpClientFactoryImpl(), null);
		DeviceInfo info = new DeviceInfo();
		// The key code for the command's function is placed at %@. The test reads it back as the
		// query parameter "key".
		info.controlUrl = "/remote?key=%@";
		info.putKey("power", "KEY_POWER");
		device.setDeviceInfo(info);
		device.ipAddress = "127.0.0.1";
		device.port = String.valueOf(standIn.port());
		device.user = user;
		device.password = "secret";
		return device;
	}

	@Test
	public void sendsTheCodeOfTheFunction() {
		assertTrue(device("admin").sendCommand(new Command("room.tv.power", false)).success);
		HttpStandIn.Request request = standIn.requests().get(0);
		assertEquals("GET", request.method);
		assertEquals("KEY_POWER", request.query("key"));
		// The credentials admin and secret are expected as a Basic Authorization header.
		assertEquals("Basic YWRtaW46c2VjcmV0", request.header("Authorization"));
	}

	@Test
	public void sendsWithoutCredentialsWhenTheBeanHasNone() {
		HttpGetDevice device = device(null);
		// With user and password both null, the request must carry no Authorization header.
		device.password = null;
		assertTrue(device.sendCommand(new Command("room.tv.power", false)).success);
		assertNull(standIn.requests().get(0).header("Authorization"));
	}

	/**
	 * Builds a client of the given type directly, sends a GET to the server root with admin and
	 * secret, and returns it for inspection.
	 */
	private HttpClient get(HttpClientFactory.HttpClientType type, boolean isDigestAuth) throws Exception {
		HttpClient client = new HttpClientFactoryImpl().getHttpClient(type);
		client.setRequestMethod(HttpClient.HttpRequestType.GET);
		client.setUrl("http://127.0.0.1:" + standIn.port() + "/");
		client.setUsrPsw("admin", "secret", isDigestAuth);
		client.sendRequest(null);
		return client;
	}

	/** The clients: no password in clear when digest is asked for, and no error body to read after a success. */
	@Test
	public void clientsKeepADigestPasswordAndReadAnAbsentErrorBody() throws Exception {
		get(HttpClientFactory.HttpClientType.HTTPSOCKET, true).getResponseCode();
		// With digest asked for, the first request carries no Authorization header at all.
		assertNull(standIn.requests().get(0).header("Authorization"));
		HttpClient client = get(HttpClientFactory.HttpClientType.DEFAULT, false);
		assertEquals(200, client.getResponseCode());
		// After a 200 the error body reads as an empty array, not null or an exception.
		assertEquals(0, client.getErrorResponse(1024).length);
	}

	@Test
	public void failsWithoutDeviceInfoOrServer() {
		HttpGetDevice device = device("admin");
		device.setDeviceInfo(null);
		// Without DeviceInfo there is no control URL or key, and the command fails.
		assertFalse(device.sendCommand(new Command("room.tv.power", false)).success);
		HttpGetDevice unreachable = device("admin");
		// The device is built while the server is up, then the server is stopped, so sending fails
		// on the connection.
		standIn.stop();
		assertFalse(unreachable.sendCommand(new Command("room.tv.power", false)).success);
	}
}
