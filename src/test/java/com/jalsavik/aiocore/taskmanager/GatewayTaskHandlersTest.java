/*
 * Checks the gateway task handlers for actions, events, groups and timed tasks against a local
 * gateway server that keeps their data. Each test adds through the handlers, then reads the
 * gateway's full data set back with GetAll to see what was stored, run, toggled or deleted.
 * Handlers return the success text, the auth text or a fail prefix from the gateway. They return
 * null when they refuse input before sending or cannot reach the gateway.
 */
package com.jalsavik.aiocore.taskmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalsavik.aiocore.taskmanager.datastructure.GatewayTaskDataSet;
import com.jalsavik.aiocore.taskmanager.datastructure.Group;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

import standin.GatewayStandIn;

public class GatewayTaskHandlersTest {

	private static final String OK = TaskManager.GATEWAY_SUCCESS_RSP;
	private static final String IP = "127.0.0.1";
	private static final String PW = "secret";

	private final GatewayStandIn gateway;
	private final String port;
	/**
	 * Each handler comes from its factory with a null argument, as every handler in this class
	 * does.
	 */
	private final GatewayActionHandler actions = GatewayActionHandlerFactory.getHandler(null);
	private final GatewayEventHandler events = GatewayEventHandlerFactory.getHandler(null);
	private final GatewayGroupHandler groups = GatewayGroupHandlerFactory.getHandler(null);
	private final GatewayTaskHandler tasks = GatewayTaskHandlerFactory.getHandler(null);

	public GatewayTaskHandlersTest() throws Exception {
		gateway = new GatewayStandIn(IP, 0);
		gateway.settings.put("password", PW);
		port = String.valueOf(gateway.http().port());
	}

	@After
	public void stop() {
		gateway.stop();
	}

	/** GetAll with its header stripped, as a data set (null when the gateway keeps nothing). */
	private GatewayTaskDataSet dataSet() throws Exception {
		GatewayTaskManagerHandler handler = GatewayTaskManagerHandlerFactory.getHandler(null);
		String rsp = handler.getAll(IP, port, PW);
		// The full response is the assertion message, so a failure shows what the gateway
		// returned.
		assertTrue(rsp, rsp.startsWith(OK));
		return handler.getDataSet(rsp.substring(OK.length()));
	}

	/**
	 * Adds action 01 as an email action, event 0A for an FS20 code, group 01 linking event 0A to
	 * action 01, and task 01 for group 1 on days 1111100 at 7:30. The 2000-00-00 dates are
	 * accepted as they stand.
	 */
	private void addOneOfEach() {
		assertEquals(OK, actions.addAction(IP, port, PW, "01", "AIO", "mail", null, null));
		assertEquals(OK, events.addEvent(IP, port, PW, "0A", "FS20", 1, "0102031000"));
		assertEquals(OK, groups.addGroup(IP, port, PW, "01", 1, "0A", "01"));
		assertEquals(OK, tasks.addTask(IP, port, PW, "01", 1, "1111100", "7:30", "2000-00-00", "2000-00-00"));
	}

	@Test
	public void addsReadsRunsAndDeletesEachKind() throws Exception {
		addOneOfEach();
		GatewayTaskDataSet set = dataSet();
		// Ids are sent as hex strings and read back as numbers: action 01 is 1, and the event 0A
		// is the group's trigger 10.
		assertTrue(set.getAction(1).isEmailAction());
		assertEquals("00", set.getAction(1).ir);
		assertEquals("0102031000", set.getEvent("0A").code);
		Group group = set.getAllGroup().get(1);
		assertTrue(group.hasTrigger(10));
		assertEquals(Arrays.asList(1), group.getActionIDs());
		assertEquals("1111100", set.tasks.get(1).days);
		// With ids 1 in use, the next free action and event ids are both 2.
		assertEquals(Integer.valueOf(2), set.getNextActionID());
		assertEquals(Integer.valueOf(2), set.getNextEventID());

		assertEquals(OK, actions.doAction(IP, port, PW, "01"));
		assertEquals(OK, groups.doGroup(IP, port, PW, "01"));
		// Toggling the group leaves it inactive (0), and saving it with 1 makes it active again.
		assertEquals(OK, groups.toggleGroup(IP, port, PW, "01"));
		assertEquals(0, dataSet().groups.get(1).active);
		assertEquals(OK, groups.saveGroup(IP, port, PW, "01", 1));
		assertEquals(1, dataSet().groups.get(1).active);

		assertEquals(OK, actions.delAction(IP, port, PW, "01"));
		assertEquals(OK, events.delEvent(IP, port, PW, "0A"));
		assertEquals(OK, groups.delGroup(IP, port, PW, "01"));
		assertEquals(OK, tasks.delTask(IP, port, PW, "01"));
		// A deleted action can no longer be run: the gateway answers with the fail prefix.
		assertTrue(actions.doAction(IP, port, PW, "01").startsWith(TaskManager.GATEWAY_FAIL_RSP));
		// Once all four kinds are deleted, the data set is null, not empty.
		assertNull(dataSet());
	}

	@Test
	public void resetsOnlyItsOwnKind() throws Exception {
		addOneOfEach();
		// Each reset clears only its own kind. Events survive the action reset, and tasks survive
		// the group reset, until the last reset leaves nothing.
		assertEquals(OK, actions.reset(IP, port, PW));
		GatewayTaskDataSet set = dataSet();
		assertTrue(set.actions.isEmpty());
		assertEquals(1, set.events.size());
		assertEquals(OK, events.reset(IP, port, PW));
		assertTrue(dataSet().events.isEmpty());
		assertEquals(OK, groups.reset(IP, port, PW));
		set = dataSet();
		assertTrue(set.groups.isEmpty());
		assertEquals(1, set.tasks.size());
		assertEquals(OK, tasks.reset(IP, port, PW));
		assertNull(dataSet());
	}

	@Test
	public void refusesBadValuesWrongPasswordAndNoGateway() throws Exception {
		// Each of these inputs is refused before any request, so each call returns null. The
		// refused values are action id FF, five days instead of seven, the time 24:00, the date
		// 2024-02-30, and a 2000-00-00 start paired with a real end date.
		assertNull(actions.addAction(IP, port, PW, "FF", "AIO", "mail", null, null));
		assertNull(tasks.addTask(IP, port, PW, "02", 1, "11111", "7:30", "2000-00-00", "2000-00-00"));
		assertNull(tasks.addTask(IP, port, PW, "02", 1, "1111100", "24:00", "2000-00-00", "2000-00-00"));
		assertNull(tasks.addTask(IP, port, PW, "02", 1, "1111100", "7:30", "2024-02-30", "2024-03-01"));
		assertNull(tasks.addTask(IP, port, PW, "02", 1, "1111100", "7:30", "2000-00-00", "2024-03-01"));
		assertEquals(0, gateway.http().requests().size());
		// 2024-02-29 is a real leap day, so this task is accepted and sent.
		assertEquals(OK, tasks.addTask(IP, port, PW, "02", 1, "1111100", "7:30", "2024-02-29", "2024-03-01"));

		// A wrong password gets the auth response, and the event with id 1 is not stored.
		assertEquals(TaskManager.GATEWAY_AUTH_RSP, events.addEvent(IP, port, "wrong", "01", "FS20", 1, "01"));
		assertFalse(dataSet().events.containsKey(1));
		gateway.stop();
		// With the gateway stopped, a handler returns null instead of an error text.
		assertNull(groups.doGroup(IP, port, PW, "01"));
	}
}
