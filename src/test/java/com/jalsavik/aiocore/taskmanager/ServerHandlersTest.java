/*
 * Checks the server handlers for system ids and email rules against a local server reached by a
 * fixed host name. A test gets a new id from the server, then registers it, clears it, or uses it
 * to add, read and delete rules. Responses start with the success text, contain the server auth
 * text, or are null when the input is refused or the server cannot be reached.
 */
package com.jalsavik.aiocore.taskmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalsavik.aiocore.taskmanager.datastructure.ServerEvent;
import com.jalsavik.aiocore.taskmanager.datastructure.ServerTaskDataSet;

import java.io.IOException;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import standin.SidServerStandIn;

public class ServerHandlersTest {

	private static final String OK = TaskManager.GATEWAY_SUCCESS_RSP;
	/** The server name the program uses; stubs/hosts maps it to the stand-in's address. */
	private static final String SERVER = "sid-server.example";

	private final SidServerStandIn server;
	private final ServerSIDHandler sids = ServerSIDHandlerFactory.getHandler(null);
	private final ServerEventHandler rules = ServerEventHandlerFactory.getHandler(null);

	public ServerHandlersTest() throws Exception {
		// The handlers reach the server by name, on port 80, at the address the hosts mapping
		// gives.
		server = new SidServerStandIn("127.0.0.3", 80);
	}

	@After
	public void stop() {
		server.stop();
	}

	private String newSID() throws IOException {
		String rsp = sids.getNewSID(SERVER);
		assertTrue(rsp, rsp.startsWith(OK));
		// The id is the TOKEN field of the JSON after the success prefix, upper-cased before use.
		return new JSONObject(rsp.substring(OK.length())).getString("TOKEN").toUpperCase();
	}

	private ServerTaskDataSet read(String sid) {
		String rsp = rules.getAllAction(SERVER, sid);
		assertTrue(rsp, rsp.startsWith(OK));
		return rules.getDataSet(rsp.substring(OK.length()));
	}

	@Test
	public void newCheckAndClearSystemID() throws Exception {
		String sid = newSID();
		assertEquals(OK, sids.registeSID(SERVER, sid));
		assertEquals(OK, sids.clearSID(SERVER, sid));
		// Once cleared, the id is no longer known, so registering it again gets the auth response.
		assertTrue(sids.registeSID(SERVER, sid).contains(TaskManager.SERVER_AUTH_RSP));
	}

	@Test
	public void addsReadsAndDeletesEmailRules() throws Exception {
		String sid = newSID();
		// The arguments appear to come back as gop_ttriker 2, gop_taction 3, gop_vals and gop_vall
		// for the two texts, and gop_enable 1. The ampersand survives the trip unchanged.
		assertEquals(OK, rules.addAction(SERVER, sid, "1", "2", "3", "door & window", "opened at night", 1));
		// A null message and enable 0 are accepted; the second rule reads back with gop_enable 0.
		assertEquals(OK, rules.addAction(SERVER, sid, "2", "4", "3", "smoke", null, 0));
		ServerTaskDataSet set = read(sid);
		ServerEvent first = set.events.get(1);
		assertEquals("door & window", first.gop_vals);
		assertEquals("opened at night", first.gop_vall);
		assertEquals(2, first.gop_ttriker);
		assertEquals(3, first.gop_taction);
		assertEquals(1, first.gop_enable);
		assertEquals("email", first.gop_type);
		assertEquals(0, set.events.get(2).gop_enable);
		// Rules 1 and 2 exist, so the next free rule id is 3.
		assertEquals(Integer.valueOf(3), set.getNextEventID());

		// A rule is deleted by the gop_id read back from the server, not by an id the test picks.
		assertEquals(OK, rules.deleteAction(SERVER, sid, first.gop_id));
		assertEquals(1, read(sid).events.size());
		assertEquals(OK, rules.deleteAllAction(SERVER, sid));
		assertTrue(read(sid).events.isEmpty());
	}

	@Test
	public void refusesUnknownTokenAndLongMessage() throws Exception {
		// A token the server never issued gets the auth response.
		assertTrue(rules.getAllAction(SERVER, "0BADC0DE").contains(TaskManager.SERVER_AUTH_RSP));
		String sid = newSID();
		StringBuilder tooLong = new StringBuilder();
		// The loop stops once the length passes 256, leaving a 257-character message.
		while (tooLong.length() <= 256)
			tooLong.append("x");
		// The message is refused before any request, so the call returns null and no rule is
		// stored.
		assertNull(rules.addAction(SERVER, sid, "1", "2", "3", "short", tooLong.toString(), 1));
		assertTrue(read(sid).events.isEmpty());
		server.stop();
		// With the server stopped, reading returns null.
		assertNull(rules.getAllAction(SERVER, sid));
	}
}
