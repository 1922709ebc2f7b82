/*
 * Tests CLGateway's session handling over XML-RPC against a local HTTP server that routes /RPC2 to
 * appreq. The server hands out increasing session numbers on sign-on (message 1). It answers a
 * unit listing (message 8) only for the current session and at most sessionCalls times; every
 * other call gets "*ERROR". getAll prints its result, so the helper captures System.out to read
 * it.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways;

import static com.jalsavik.aiocore.device.ipdevice.gateways.Gateways.at;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

import standin.HttpStandIn;

public class CLGatewayTest {

	private final HttpStandIn server;
	private final CLGateway gateway;
	/** "session,message" of each appreq call. */
	private final List<String> calls = new ArrayList<>();
	/**
	 * The last session number handed out. A test can move it so that the gateway's session is no
	 * longer recognised.
	 */
	private int session;
	/** How many calls a new session may make before the server forgets it. */
	private int sessionCalls = 10;
	private int callsLeft;

	public CLGatewayTest() throws Exception {
		server = new HttpStandIn("127.0.0.1", 0);
		server.route("/RPC2", request -> new HttpStandIn.Reply(200, appreq(request.bodyText())));
		gateway = at(new CLGateway(null), "cl", server.port());
	}

	/** Message 1 signs on with a new session; message 8 lists all units for a known session. */
	private synchronized String appreq(String call) {
		// The first <int> in the call is taken as the session id and the second as the message
		// number.
		Matcher param = Pattern.compile("<int>(-?\\d+)</int>").matcher(call);
		param.find();
		int sessionId = Integer.parseInt(param.group(1));
		param.find();
		String message = param.group(1);
		calls.add(sessionId + "," + message);
		String result = "*ERROR";
		if (message.equals("1")) {
			result = String.valueOf(++session);
			callsLeft = sessionCalls;
		} else if (sessionId == session && callsLeft-- > 0) {
			result = "hall.lamp=1;hall.fan=0";
		}
		return "<?xml version=\"1.0\"?><methodResponse><params><param><value><array><data><value><string>" + result
				+ "</string></value></data></array></value></param></params></methodResponse>";
	}

	@After
	public void stop() {
		server.stop();
	}

	private String getAll() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Printing is captured, and System.out is restored in finally even if getAll throws.
		System.setOut(new PrintStream(printed, true));
		try {
			gateway.getAll();
		} finally {
			System.setOut(out);
		}
		return printed.toString().trim();
	}

	@Test
	public void signsOnAndSignsOnAgainWhenTheSessionIsGone() throws Exception {
		assertEquals("hall.lamp=1;hall.fan=0", getAll());
		// Moving the counter to 5 makes session 1 unknown, so the next listing errors. The gateway
		// then signs on again, gets 6 and retries.
		session = 5;
		assertEquals("hall.lamp=1;hall.fan=0", getAll());
		// The first sign-on gets session 1 and the first listing succeeds. The second getAll
		// reuses session 1 and fails. A new sign-on then gets 6, and the retry with 6 succeeds.
		assertEquals(List.of("0,1", "1,8", "1,8", "0,1", "6,8"), calls);
		assertEquals("/RPC2", server.requests().get(0).uri);
		assertEquals("appreq", server.requests().get(0).bodyText().replaceAll("(?s).*<methodName>(.*)</methodName>.*", "$1"));
	}

	@Test
	public void retriesOnlyOnce() throws Exception {
		// With no calls allowed, even a fresh session's listing errors. After one sign-on again
		// and one retry, the gateway throws ClException: 0,1 gives 1, 1,8 fails, 0,1 gives 2, and
		// 2,8 fails.
		sessionCalls = 0;
		try {
			gateway.getAll();
			fail();
		} catch (CLGateway.ClException e) {
			assertEquals(List.of("0,1", "1,8", "0,1", "2,8"), calls);
		}
	}
}
