/*
 * Feeds DidlSaxParser with real Browse answers from a MediaServerStandIn, and LastChangeParser
 * with LastChange events from a MediaRendererStandIn. The first test parses containers, then
 * items, then an item's own metadata, then a hand-written DIDL, reusing one parser each time. It
 * checks that getDidlObjects reflects only the latest parse. The second test subscribes to the
 * renderer's AVTransport events through a local HTTPServer and ControlPoint, and parses each
 * notified value in the order it arrives.
 */
package com.jalsavik.upnp.xml.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.jalsavik.upnp.av.MediaRenderer;
import com.jalsavik.upnp.av.MediaServer;
import com.jalsavik.upnp.xml.Container;
import com.jalsavik.upnp.xml.Item;
import com.jalsavik.upnp.xml.LastChangeEvent;
import com.jalsavik.upnp.xml.Res;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.cybergarage.http.HTTPServer;
import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.event.EventListener;
import org.cybergarage.upnp.event.SubscriptionRequest;
import org.junit.Test;

import standin.MediaRendererStandIn;
import standin.MediaServerStandIn;

public class ParserTest {

	@Test
	public void readsTheDidlOfAServer() throws Exception {
		MediaServerStandIn standIn = new MediaServerStandIn();
		try {
			standIn.container("0", "1", "Rock & Roll");
			// 5000000000 is beyond the int range, so the size has to survive as a long. The
			// duration's fractional seconds are dropped when it is read back.
			standIn.item("1", "11", "Song", "object.item.audioItem.musicTrack", "Band", "audio/mpeg", 5000000000L, "1:02:03.500");
			// "3:00" lacks the hours field, which leads to the null duration asserted below.
			standIn.item("1", "12", "Bare", "object.item.audioItem", null, "audio/mpeg", 1, "3:00");
			MediaServer server = MediaServer.createMediaServer(standIn.find());
			DidlSaxParser parser = new DidlSaxParser();
			parser.parse(server.browse("0", MediaServer.BROWSE_FLAG_DIRECT_CHILDREN, "*", 0, 0, null).result, server);
			Container container = (Container) parser.getDidlObjects().get(0);
			assertEquals("Rock & Roll", container.title);
			// childCount comes from the two items placed in container "1".
			assertEquals(2, container.childCount);
			assertEquals("0", container.parentID);

			parser.parse(server.browse("1", MediaServer.BROWSE_FLAG_DIRECT_CHILDREN, "*", 0, 0, null).result, server);
			List<?> items = parser.getDidlObjects();
			Item item = (Item) items.get(0);
			assertFalse(item.isContainer());
			// assertSame shows the item keeps the very server passed to parse, not a copy.
			assertSame(server, item.mediaServer);
			assertEquals("Band", item.creator);
			assertEquals("object.item.audioItem.musicTrack", item.clazz.toString());
			Res res = item.getFirstRes();
			assertEquals(standIn.url("11"), res.resUrl);
			assertEquals("http-get:*:audio/mpeg:*", res.protocolInfo);
			assertEquals(5000000000L, res.size);
			assertEquals("1:02:03", res.duration.toString());
			// a duration not in H:MM:SS stays unknown
			assertEquals(null, ((Item) items.get(1)).getFirstRes().duration);

			// Parsing an item's own metadata gives back an equal item, title and resource URL
			// included.
			parser.parse(item.getMetadata(), server);
			Item again = (Item) parser.getDidlObjects().get(0);
			assertEquals("Song", again.title);
			assertEquals(res.resUrl, again.getFirstRes().resUrl);

			// Repeated upnp:artist elements are all kept, in document order.
			parser.parse("<DIDL-Lite><item id=\"13\"><upnp:artist>A</upnp:artist><upnp:artist>B</upnp:artist></item></DIDL-Lite>", server);
			assertEquals(List.of("A", "B"), ((Item) parser.getDidlObjects().get(0)).artist);
		} finally {
			standIn.stop();
		}
	}

	@Test
	public void readsTheLastChangeEventsOfARenderer() throws Exception {
		MediaRendererStandIn standIn = new MediaRendererStandIn();
		// Listens for the NOTIFY requests the renderer sends to the subscribed callback URL.
		HTTPServer callback = new HTTPServer();
		try {
			// what a control point does to be told of changes: serve a callback URL and subscribe
			final BlockingQueue<String> changes = new LinkedBlockingQueue<String>();
			ControlPoint controlPoint = new ControlPoint();
			controlPoint.addEventListener(new EventListener() {
				public void eventNotifyReceived(String sid, long seq, String name, String value) {
					changes.add(value);
				}
			});
			// Port 0 lets the system choose a free port, which is read back through
			// getServerSock() to build the callback URL.
			callback.open("127.0.0.1", 0);
			// The ControlPoint handles incoming NOTIFY requests and passes each variable's value
			// to the listener above.
			callback.addRequestListener(controlPoint);
			callback.start();
			Device device = standIn.find();
			SubscriptionRequest subscribe = new SubscriptionRequest();
			// Subscribes to AVTransport only, with a 60-second timeout.
			subscribe.setSubscribeRequest(device.getService("urn:schemas-upnp-org:service:AVTransport:1"),
					"http://127.0.0.1:" + callback.getServerSock().getLocalPort() + "/event", 60);
			assertTrue(subscribe.post().isSuccessful());

			LastChangeParser parser = new LastChangeParser();
			// The first event after subscribing reports the current state, NO_MEDIA_PRESENT,
			// before any URI is set.
			parser.parse(changes.poll(10, TimeUnit.SECONDS));
			assertEquals("NO_MEDIA_PRESENT", parser.getLastChangeEvent().instanceMap.get("0").transportState);

			MediaRenderer renderer = MediaRenderer.createMediaRenderer(device, null);
			// Setting the URI produces one event with STOPPED plus the new URI and metadata. Play
			// produces the next event with PLAYING, and the two events are parsed in that order.
			renderer.setAVTransportURI("0", "http://127.0.0.1/a.mp3", "<DIDL-Lite/>");
			renderer.play("0", "1");
			parser.parse(changes.poll(10, TimeUnit.SECONDS));
			LastChangeEvent.Instance instance = parser.getLastChangeEvent().instanceMap.get("0");
			assertEquals("STOPPED", instance.transportState);
			assertEquals("http://127.0.0.1/a.mp3", instance.avTransportURI);
			assertEquals("<DIDL-Lite/>", instance.currentTrackMetadata);
			parser.parse(changes.poll(10, TimeUnit.SECONDS));
			assertEquals("PLAYING", parser.getLastChangeEvent().instanceMap.get("0").transportState);
		} finally {
			// The callback server is stopped and closed even when an assertion fails, so its port
			// is freed.
			callback.stop();
			callback.close();
			standIn.stop();
		}
	}
}
