/*
 * Drives several camera classes against one local camera server, with snapshot, MJPEG and control
 * handlers. The first cam() call creates it, and it is stopped after each test. cam() sets
 * address, port, type and credentials, and a DeviceInfo whose control URL puts a key code in place
 * of %@ (left becomes L, home becomes H). The tests compare captured images with CamStandIn.FRAME,
 * check the URIs and Authorization headers recorded, and expect a null image after a wrong
 * password.
 */
package com.jalsavik.aiocore.device.ipdevice.httpdevice.cams;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalsavik.aiocore.Command;
import com.jalsavik.aiocore.device.DeviceInfo;
import com.jalsavik.aiocore.transmission.http.HttpClientFactoryImpl;
import com.jalsavik.aiocore.transmission.mjpeg.MjpegClientFactoryImpl;

import java.util.List;

import org.junit.After;
import org.junit.Test;

import standin.CamStandIn;
import standin.HttpStandIn;

public class CamTest {

	private static final HttpClientFactoryImpl HTTP = new HttpClientFactoryImpl();

	private CamStandIn standIn;

	private <T extends Cam> T cam(T cam, boolean digest, String type) throws Exception {
		// Only the first call in a test creates the server, so a second camera reuses the first
		// one's digest setting.
		if (standIn == null)
			standIn = new CamStandIn("127.0.0.1", 0, "admin", "secret", digest).snapshot("/").mjpeg("/video.mjpg").control("/ptz");
		cam.ipAddress = "127.0.0.1";
		cam.port = String.valueOf(standIn.http().port());
		cam.type = type;
		cam.user = "admin";
		cam.password = "secret";
		DeviceInfo info = new DeviceInfo();
		info.imageUrl = "/snapshot.jpg";
		info.mjpegUrl = "/video.mjpg";
		info.controlUrl = "/ptz?move=%@";
		info.putKey("left", "L");
		info.putKey("home", "H");
		cam.setDeviceInfo(info);
		return cam;
	}

	private List<HttpStandIn.Request> requests() {
		return standIn.http().requests();
	}

	private HttpStandIn.Request last() {
		return requests().get(requests().size() - 1);
	}

	@After
	public void stop() {
		standIn.stop();
	}

	@Test
	public void takesASnapshotAndMovesBehindDigestAuth() throws Exception {
		AxisCam axis = cam(new AxisCam(HTTP, null), true, "axis");
		assertArrayEquals(CamStandIn.FRAME, axis.captureImg());
		// This camera requests its own snapshot path rather than info.imageUrl.
		assertEquals("/axis-cgi/jpg/image.cgi", last().uri);
		assertTrue(last().header("Authorization").startsWith("Digest "));
		axis.password = "wrong";
		assertNull(axis.captureImg());
	}

	@Test
	public void theDigestCamTriesWithoutCredentialsFirst() throws Exception {
		FoscamFI8904 foscam = cam(new FoscamFI8904(HTTP, null), true, "foscam");
		assertArrayEquals(CamStandIn.FRAME, foscam.captureImg());
		// The first request carries no Authorization; the later ones answer the digest challenge.
		assertNull(requests().get(0).header("Authorization"));
		assertEquals("/snapshot.jpg", last().uri);
		assertTrue(foscam.sendCommand(new Command("cam:door.left", false)).success);
		assertEquals("/ptz?move=L", last().uri);
		assertTrue(last().header("Authorization").startsWith("Digest "));
	}

	@Test
	public void movesWithTheCodesOfItsDeviceInfo() throws Exception {
		IPCam cam = cam(new IPCam(HTTP, null), false, "generic");
		assertArrayEquals(CamStandIn.FRAME, cam.captureImg());
		assertTrue(cam.backHome());
		assertEquals("GET /ptz?move=H", last().toString());
		cam.getDeviceInfo().controlUrl = "/ptz";
		// With post data set, the same command becomes a POST with body move=L.
		cam.getDeviceInfo().controlPostdata = "move=%@";
		assertTrue(cam.sendCommand(new Command("cam:door.left", false)).success);
		assertEquals("POST /ptz move=L", last().toString());
		// zoom has no key in the DeviceInfo, so the command returns this error text.
		assertEquals("commandString is null", cam.sendCommand(new Command("cam:door.zoom", false)).error);

		TFCam tfcam = cam(new TFCam(HTTP, null), false, "tfcam");
		assertTrue(tfcam.sendCommand(new Command("cam:door.up", false)).success);
		// This camera sends command=0&degree=15 for up, which is not among the DeviceInfo keys.
		assertEquals("/decoder_control.cgi?command=0&degree=15", last().uri);
	}

	@Test
	public void readsFramesOfTheMjpegStream() throws Exception {
		MjpegCam cam = cam(new MjpegCam(HTTP, null, new MjpegClientFactoryImpl()), false, "generic");
		assertArrayEquals(CamStandIn.FRAME, cam.captureImg());
		assertArrayEquals(CamStandIn.FRAME, cam.captureImg());
		// Both frames came from a single request, so the stream stays open between captures.
		assertEquals(1, requests().size());
	}
}
