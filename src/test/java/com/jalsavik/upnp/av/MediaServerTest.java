/*
 * Exercises MediaServer against a MediaServerStandIn holding two containers under root "0": "1"
 * with two music tracks and "2" with one photo. It covers paged browsing, metadata browsing,
 * search by class, callback-based browsing and how servers are told apart by device. Each test
 * gets a fresh server from the constructor, and stop() shuts it down afterwards.
 */
package com.jalsavik.upnp.av;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.jalsavik.upnp.service.ContentDirectoryService;
import com.jalsavik.upnp.service.model.BrowseResult;
import com.jalsavik.upnp.service.model.SearchCriteria;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import standin.MediaServerStandIn;

public class MediaServerTest {

	private final MediaServerStandIn standIn;
	private final MediaServer server;

	public MediaServerTest() throws Exception {
		standIn = new MediaServerStandIn();
		standIn.container("0", "1", "Music");
		standIn.container("0", "2", "Photos");
		standIn.item("1", "11", "One", "object.item.audioItem.musicTrack", null, "audio/mpeg", 1000, "0:01:00");
		standIn.item("1", "12", "Two", "object.item.audioItem.musicTrack", null, "audio/mpeg", 2000, "0:02:00");
		standIn.item("2", "21", "Beach", "object.item.imageItem.photo", null, "image/jpeg", 3000, null);
		server = MediaServer.createMediaServer(standIn.find());
	}

	@After
	public void stop() {
		standIn.stop();
	}

	@Test
	public void browsesAPageOfChildren() {
		// Starting index 1 with a requested count of 1 returns only the second of the two
		// children. numberReturned is 1 while totalMatches still counts both.
		BrowseResult result = server.browse("1", MediaServer.BROWSE_FLAG_DIRECT_CHILDREN, "*", 1, 1, null);
		assertTrue(result.isSuccess);
		assertEquals(1, result.numberReturned);
		assertEquals(2, result.totalMatches);
		assertTrue(result.result.contains("id=\"12\""));
		assertFalse(result.result.contains("id=\"11\""));
		// With the metadata flag, the container itself is described, and its childCount reflects
		// its two items.
		result = server.browse("1", MediaServer.BROWSE_FLAG_META_DATA, "*", 0, 0, null);
		assertTrue(result.result.contains("childCount=\"2\""));
	}

	@Test
	public void searchesByClass() {
		// derivedfrom matches both music tracks, whose class extends object.item.audioItem, and
		// leaves out the photo. The answer also carries updateID 1.
		BrowseResult result = server.search("0", new SearchCriteria("upnp:class derivedfrom \"object.item.audioItem\""), "*", 0, 10, null);
		assertTrue(result.isSuccess);
		assertEquals(2, result.totalMatches);
		assertEquals(1, result.updateID);
		assertFalse(result.result.contains("Beach"));
		// A criterion using the contains operator is answered as a failure.
		assertFalse(server.search("0", new SearchCriteria("dc:title contains \"B\""), "*", 0, 10, null).isSuccess);
	}

	@Test
	public void browsesInTheBackground() throws Exception {
		// Holds either a BrowseResult or an Integer status, whichever callback fires.
		final BlockingQueue<Object> results = new LinkedBlockingQueue<Object>();
		ContentDirectoryService.Callback callback = new ContentDirectoryService.Callback() {
			public void onSuccess(BrowseResult result) {
				results.add(result);
			}

			public void onFailure(int status) {
				results.add(status);
			}
		};
		// The existing container "2" succeeds with its one child, and the unknown id "9" fails
		// with status 500. The polls take the success first, so the assertions rely on the two
		// callbacks arriving in the order the calls were made.
		server.asynBrowse("2", MediaServer.BROWSE_FLAG_DIRECT_CHILDREN, "*", 0, 0, null, callback);
		server.asynBrowse("9", MediaServer.BROWSE_FLAG_DIRECT_CHILDREN, "*", 0, 0, null, callback);
		assertEquals(1, ((BrowseResult) results.poll(10, TimeUnit.SECONDS)).numberReturned);
		assertEquals(500, results.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void isKnownByItsDevice() throws Exception {
		MediaServerStandIn other = new MediaServerStandIn();
		try {
			// createMediaServer on the same device yields an equal server, while a second device
			// yields a different one.
			assertEquals(server, MediaServer.createMediaServer(standIn.find()));
			assertNotEquals(server, MediaServer.createMediaServer(other.find()));
		} finally {
			other.stop();
		}
		// A transport action sent to a media server comes back with error code -1.
		assertEquals(-1, server.play("0", "1").errorCode);
	}
}
