/*
 * Drives two HTTP devices against a local camera server that requires admin/secret, with digest
 * enabled and a control handler at "/". device() gives both the same DeviceInfo: control URL
 * /remote, post data "key=%@" and the key power mapped to POWER. The command "living.tv.power"
 * therefore sends POWER, in a POST body or in the URL.
 */
package com.jalsavik.aiocore.device.ipdevice.httpdevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalsavik.aiocore.Command;
import com.jalsavik.aiocore.device.DeviceInfo;
import com.jalsavik.aiocore.transmission.http.HttpClientFactoryImpl;

import org.junit.After;
import org.junit.Test;

import standin.CamStandIn;
import standin.HttpStandIn;

public class HttpPostDeviceTest {

	/**
	 * This initializer can throw, which is why the constructor has to declare throws Exception.
	 */
	private final CamStandIn standIn = new CamStandIn("127.0.0.1", 0, "admin", "secret", true).control("/");

	public HttpPostDeviceTest() throws Exception {
	}

	@After
	public void stop() {
		standIn.stop();
	}

	private <T extends HttpDevice> T device(T device) {
		DeviceInfo info = new DeviceInfo();
		info.controlUrl = "/remote";
		// %@ is replaced by the key code, giving key=POWER.
		info.controlPostdata = "key=%@";
		info.putKey("power", "POWER");
		device.setDeviceInfo(info);
		device.ipAddress = "127.0.0.1";
		device.port = String.valueOf(standIn.http().port());
		device.user = "admin";
		device.password = "secret";
		return device;
	}

	private HttpStandIn.Request last() {
		return standIn.http().requests().get(standIn.http().requests().size() - 1);
	}

	@Test
	public void postsTheCodeInTheBody() {
		assertTrue(device(new HttpPostDevice(new HttpClientFactoryImpl(), null)).sendCommand(new Command("living.tv.power", false)).success);
		// The request's text is method, URI and body.
		assertEquals("POST /remote key=POWER", last().toString());
	}

	@Test
	public void theRemotePageAnswersDigestAuth() {
		assertTrue(device(new ToshibaTV(new HttpClientFactoryImpl(), null)).sendCommand(new Command("living.tv.power", false)).success);
		// This device builds its own path, with the key in the query, and passes digest auth.
		assertEquals("/remote/remote.htm?key=POWER", last().uri);
		assertTrue(last().header("Authorization").startsWith("Digest "));
	}
}
