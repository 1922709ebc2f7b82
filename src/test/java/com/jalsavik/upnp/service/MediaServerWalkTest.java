/*
 * Walks a MediaServerStandIn tree with both MediaServerRambler and MediaServerSearcher, using
 * callbacks that push strings into a shared queue. The test thread then reads that queue through
 * next(). The tree has nested containers, an empty container and items of three media kinds, so
 * each walker must reach items at every depth. Each test builds a fresh tree in the constructor,
 * and stop() ends it afterwards.
 */
package com.jalsavik.upnp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalsavik.upnp.av.MediaServer;
import com.jalsavik.upnp.xml.DidlObject;
import com.jalsavik.upnp.xml.Item;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import standin.MediaServerStandIn;

public class MediaServerWalkTest {

	private final MediaServerStandIn standIn;
	private final MediaServer server;
	/**
	 * Filled from the walker threads and drained by the test thread. Items are posted by id, and
	 * the end is posted as "done …", "start …" or "error …".
	 */
	private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

	/**
	 * Eight items in all: five tracks in "1.1", a movie at the root, and a clip and a photo in
	 * "1". Container "2" has no children.
	 */
	public MediaServerWalkTest() throws Exception {
		standIn = new MediaServerStandIn();
		standIn.container("0", "1", "Music");
		standIn.container("1", "1.1", "Album");
		standIn.container("0", "2", "Empty");
		for (int i = 0; i < 5; i++)
			standIn.item("1.1", "a" + i, "Track " + i, "object.item.audioItem.musicTrack", null, "audio/mpeg", 1000, null);
		standIn.item("0", "v0", "Film", "object.item.videoItem.movie", null, "video/mp4", 9000, "1:30:00");
		standIn.item("1", "v1", "Clip", "object.item.videoItem", null, "video/mp4", 900, null);
		standIn.item("1", "p0", "Cover", "object.item.imageItem.photo", null, "image/jpeg", 90, null);
		server = MediaServer.createMediaServer(standIn.find());
	}

	@After
	public void stop() {
		standIn.stop();
	}

	/**
	 * Returns null after 10 seconds without an event. The loop in ramblerReportsEveryItemOnce
	 * would then fail on the null.
	 */
	private String next() throws InterruptedException {
		return events.poll(10, TimeUnit.SECONDS);
	}

	@Test
	public void ramblerReportsEveryItemOnce() throws Exception {
		MediaServerRambler rambler = new MediaServerRambler(server, new MediaServerRambler.Callback() {
			public void onStartTraversal() {
			}

			public void onItemFound(Item item) {
				events.add(item.id);
			}

			public void onFinishTraversal(int totalCount) {
				events.add("done " + totalCount);
			}

			public void onError(String containerID, int errorCode, String errMsg) {
				events.add("error " + containerID);
			}
		});
		// The threshold of 2 is below the five tracks in "1.1", yet every item is still expected
		// exactly once.
		rambler.setThreshold(2);
		rambler.start("0");
		List<String> found = new ArrayList<String>();
		// Collects item ids until the "done" event, so found holds every item reported before the
		// end.
		for (String event = next(); !event.startsWith("done"); event = next())
			found.add(event);
		rambler.stop();
		// Eight ids that include all eight distinct item ids means no item was reported twice and
		// none was missed.
		assertEquals(8, found.size());
		assertTrue(found.containsAll(List.of("a0", "a1", "a2", "a3", "a4", "v0", "v1", "p0")));
	}

	@Test
	public void searcherFindsOneMediaType() throws Exception {
		final List<DidlObject> found = new ArrayList<DidlObject>();
		MediaServerSearcher searcher = new MediaServerSearcher(server);
		searcher.setListener(new MediaServerSearcher.MediaServerSearcherListener() {
			public void onStart(int total) {
				events.add("start " + total);
			}

			public void onOneSearchDone(List<DidlObject> didlObjs, int count, int leftOver) {
				found.addAll(didlObjs);
			}

			public void onDone() {
				events.add("done");
			}

			public void onError() {
				events.add("error");
			}
		});
		// VIDEO matches the movie at the root and the clip in "1", so onStart reports 2. Both
		// arrive before "done", with Clip listed before Film.
		searcher.start("0", MediaServerSearcher.MediaType.VIDEO);
		assertEquals("start 2", next());
		assertEquals("done", next());
		assertEquals(2, found.size());
		assertEquals("Clip Film", found.get(0).title + " " + found.get(1).title);
		// The unknown container "9" ends in onError instead of onStart.
		searcher.start("9", MediaServerSearcher.MediaType.AUDIO);
		assertEquals("error", next());
	}
}
