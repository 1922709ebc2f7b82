/*
 * Feeds a small XML device catalogue through IFDeviceInfoResolverImpl.resolve and checks the
 * DeviceInfoList that comes out. Plain device entries carry their control URL, port, TCP type and
 * key codes. A cam entry keeps its keys on its versions, which are DeviceInfos of their own.
 */
package com.jalsavik.aiocore.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class IFDeviceInfoResolverImplTest {

	/**
	 * Each device or cam element becomes a DeviceInfo looked up by its id attribute, and each key
	 * child becomes an id-to-code pair. A version element carries its own image URL, control URL,
	 * port and keys.
	 */
	static final String XML = "<deviceinfo>"
			+ "<device id=\"tv\" controlurl=\"/remote?key=%@\" controlport=\"8080\"><key id=\"power\" code=\"KEY_POWER\"/></device>"
			+ "<device id=\"amp\" tcptype=\"onkyo\"><key id=\"power\" code=\"PWR01\"/></device>"
			+ "<cam id=\"ipcam\" lock=\"0\"><version id=\"v1\" imageurl=\"/snapshot.jpg\" controlurl=\"/ptz?move=%@\" controlport=\"81\">"
			+ "<key id=\"left\" code=\"L\"/></version></cam>"
			+ "</deviceinfo>";

	@Test
	public void readsDevicesCamsVersionsAndKeys() throws Exception {
		DeviceInfoList list = new IFDeviceInfoResolverImpl().resolve(new ByteArrayInputStream(XML.getBytes(StandardCharsets.UTF_8)));
		DeviceInfo tv = list.getDeviceInfo("tv");
		assertEquals("/remote?key=%@", tv.controlUrl);
		assertEquals("8080", tv.controlPort);
		assertEquals("KEY_POWER", tv.getCode("power"));
		assertFalse(tv.isCam);
		assertEquals("onkyo", list.getDeviceInfo("amp").tcpType);

		DeviceInfo cam = list.getDeviceInfo("ipcam");
		assertTrue(cam.isCam);
		assertEquals("0", cam.lock);
		// The key sits inside version v1, so the cam itself has no code for it and only the
		// version does.
		assertNull(cam.getCode("left"));
		DeviceInfo version = cam.getVersion("v1");
		assertTrue(version.isCam);
		assertEquals("/snapshot.jpg", version.imageUrl);
		assertEquals("L", version.getCode("left"));
		// An id that is absent from the XML gives null, not an empty DeviceInfo.
		assertNull(list.getDeviceInfo("radio"));
	}
}
