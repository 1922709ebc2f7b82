/*
 * Drives a MediaRenderer against MediaRendererStandIn, with an item served by MediaServerStandIn,
 * through the AVTransport, RenderingControl and ConnectionManager actions. Playback starts by
 * browsing the server, parsing the DIDL into an Item and handing that Item to the renderer, then
 * walks the transport states. JUnit builds a new instance for each test, so every test starts with
 * fresh devices from the constructor and has them stopped by stop().
 */
package com.jalsavik.upnp.av;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalsavik.upnp.service.model.AbstractResult;
import com.jalsavik.upnp.service.model.ConnectionInfo;
import com.jalsavik.upnp.service.model.MediaInfo;
import com.jalsavik.upnp.service.model.MediaTime;
import com.jalsavik.upnp.service.model.PositionInfo;
import com.jalsavik.upnp.xml.Item;
import com.jalsavik.upnp.xml.parser.DidlSaxParser;

import org.junit.After;
import org.junit.Test;

import standin.MediaRendererStandIn;
import standin.MediaServerStandIn;

public class MediaRendererTest {

	private final MediaServerStandIn serverStandIn;
	private final MediaRendererStandIn rendererStandIn;
	private final MediaRenderer renderer;

	/**
	 * One music track with id "7" under root "0", 4100000 bytes and 0:03:25 long. The title holds
	 * an ampersand so the metadata escaping can be checked.
	 */
	public MediaRendererTest() throws Exception {
		serverStandIn = new MediaServerStandIn();
		serverStandIn.item("0", "7", "Song & Dance", "object.item.audioItem.musicTrack", "Band", "audio/mpeg", 4100000, "0:03:25");
		rendererStandIn = new MediaRendererStandIn();
		renderer = MediaRenderer.createMediaRenderer(rendererStandIn.find(), null);
	}

	@After
	public void stop() {
		serverStandIn.stop();
		rendererStandIn.stop();
	}

	/**
	 * Reads the transport state of instance "0", the only instance id these tests use.
	 */
	private String state() {
		return renderer.getTransportInfo("0").currentTransportState;
	}

	@Test
	public void playsAnItemOfAServer() throws Exception {
		DidlSaxParser parser = new DidlSaxParser();
		MediaServer server = MediaServer.createMediaServer(serverStandIn.find());
		// Passing the server to the parser ties each parsed Item to it, so the renderer can be
		// given the Item alone.
		parser.parse(server.browse("0", MediaServer.BROWSE_FLAG_DIRECT_CHILDREN, "*", 0, 0, null).result, server);
		Item item = (Item) parser.getDidlObjects().get(0);

		renderer.setNowPlaying(item);
		MediaInfo media = renderer.getMediaInfo("0");
		assertEquals(serverStandIn.url("7"), media.currentURI);
		// The renderer keeps the item's DIDL metadata as XML text, so the title's ampersand
		// appears escaped as &amp;.
		assertTrue(media.currentURIMetaData.contains("<dc:title>Song &amp; Dance</dc:title>"));
		assertEquals("STOPPED", state());
		renderer.play();
		assertEquals("PLAYING", state());
		// 3723000 ms is 3723 s, which is 1 h 2 min 3 s and reads back as relTime "1:02:03".
		renderer.seekTo(new MediaTime(3723000));
		PositionInfo position = renderer.getPositionInfo("0");
		assertEquals("1:02:03", position.relTime);
		// The track duration is the one given to the server item, not the seek target.
		assertEquals("0:03:25", position.tractDuration);
		assertEquals(serverStandIn.url("7"), position.tractURI);
		assertEquals(1, position.track);
		renderer.pause();
		assertEquals("PAUSED_PLAYBACK", state());
		renderer.stop();
		assertEquals("STOPPED", state());
	}

	@Test
	public void changesVolumeAndMute() {
		// The offset is added to the current volume: 30 plus -5 reads back as 25.
		renderer.setVolume(30);
		renderer.setVolumeOffset(-5);
		assertEquals(25, renderer.getVolume());
		// Each toggle flips the Master channel's mute, so two toggles bring it from "0" to "1" and
		// back to "0".
		renderer.toogleMute();
		assertEquals("1", renderer.getMute("0", "Master").value);
		renderer.toogleMute();
		assertEquals("0", renderer.getMute("0", "Master").value);
	}

	@Test
	public void readsTheConnection() {
		assertEquals(MediaRendererStandIn.SINK, renderer.getProtocolInfo().sink);
		String id = renderer.getCurrentConnectionIDs().value;
		ConnectionInfo connection = renderer.getCurrentConnectionInfo(id);
		assertEquals("Input", connection.direction);
		assertEquals("OK", connection.status);
		assertEquals("-1", connection.peerConnectionID);
		assertEquals("0", connection.avTransportID);
	}

	@Test
	public void reportsARefusedAction() {
		// In this fresh renderer no URI has been set, and Play on instance "0" at speed "1" comes
		// back as a failed result with error code 500.
		AbstractResult result = renderer.play("0", "1");
		assertFalse(result.isSuccess);
		assertEquals(500, result.errorCode);
		// A volume of 101 is refused, and the volume stays at the renderer's starting value of 20.
		result = renderer.setVolume("0", "Master", 101);
		assertFalse(result.isSuccess);
		assertEquals(20, renderer.getVolume());
	}
}
