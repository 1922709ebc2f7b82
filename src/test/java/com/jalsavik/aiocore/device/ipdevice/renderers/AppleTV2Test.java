/*
 * Checks that an AppleTV2 renderer asks for a key by putting the key's code into the %@ slot of
 * its control URL. It also checks that a send fails when the URL leaves the path the server
 * answers, or when the function has no code.
 */
package com.jalsavik.aiocore.device.ipdevice.renderers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalsavik.aiocore.Command;
import com.jalsavik.aiocore.device.DeviceInfo;

import org.junit.Test;

import standin.HttpStandIn;

public class AppleTV2Test {

	@Test
	public void requestsTheCodeAtTheControlUrl() throws Exception {
		HttpStandIn standIn = new HttpStandIn("127.0.0.1", 0).reply("/ctrl-int/1/", 204, "");
		try {
			AppleTV2 tv = new AppleTV2(null);
			DeviceInfo info = new DeviceInfo();
			info.controlUrl = "/ctrl-int/1/%@";
			info.putKey("play", "playpause");
			info.putKey("menu", "menu");
			tv.setDeviceInfo(info);
			tv.ipAddress = "127.0.0.1";
			tv.port = String.valueOf(standIn.port());
			assertTrue(tv.sendCommand(new Command("living.atv.play", false)).success);
			// The request reads back as method plus URI, so the code playpause has filled the %@
			// slot of /ctrl-int/1/%@.
			assertEquals("GET /ctrl-int/1/playpause", standIn.requests().get(0).toString());
			// After this change, menu is aimed at /other/menu, which lies outside /ctrl-int/1/,
			// the path the server was told to answer. The test expects that send to fail.
			info.controlUrl = "/other/%@";
			assertFalse(tv.sendCommand(new Command("living.atv.menu", false)).success);
			// No code was stored for stop, so this send fails before any request is made.
			assertFalse(tv.sendCommand(new Command("living.atv.stop", false)).success);
		} finally {
			standIn.stop();
		}
	}
}
