/*
 * Checks that a Panasonic Blu-ray player sends a key as an HTTP POST to a local HttpStandIn
 * server. The device info supplies the control URL, a post-data template and the key table. The
 * test then reads the recorded request back from the server to check its body and User-Agent
 * header.
 */
package com.jalsavik.aiocore.device.ipdevice.httpdevice.panasonic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalsavik.aiocore.Command;
import com.jalsavik.aiocore.device.DeviceInfo;
import com.jalsavik.aiocore.transmission.http.HttpClientFactoryImpl;

import org.junit.Test;

import standin.HttpStandIn;

public class PanasonicBlueRayPlayerTest {

	@Test
	public void postsTheCodeAsTheRemoteAgent() throws Exception {
		HttpStandIn standIn = new HttpStandIn("127.0.0.1", 0).reply("/", 200, "00,\"\",1");
		try {
			PanasonicBlueRayPlayer player = new PanasonicBlueRayPlayer(new HttpClientFactoryImpl(), null);
			DeviceInfo info = new DeviceInfo();
			info.controlUrl = "/WAN/dvdr/dvdr_ctrl.cgi";
			// The %@ in the template is replaced by the code stored for the function. For the
			// command living.bd.play, the function play maps to PLAYBACK, and the body becomes
			// cCMD_RC_PLAYBACK.x=100.
			info.controlPostdata = "cCMD_RC_%@.x=100";
			info.putKey("play", "PLAYBACK");
			player.setDeviceInfo(info);
			player.ipAddress = "127.0.0.1";
			player.port = String.valueOf(standIn.port());
			player.user = "";
			player.password = "";
			assertTrue(player.sendCommand(new Command("living.bd.play", false)).success);
			HttpStandIn.Request request = standIn.requests().get(0);
			assertEquals("cCMD_RC_PLAYBACK.x=100", request.bodyText());
			assertEquals("MEI-LAN-REMOTE-CALL", request.header("User-Agent"));
		} finally {
			standIn.stop();
		}
	}
}
