/*
 * Checks that PushListener turns pushed gateway states into AioPushState objects for its callback.
 * It also checks that a push it cannot resolve goes to the logger as an AioPushException. The
 * setup starts the service, then pushes until one state comes through before each test runs.
 */
package com.jalsavik.aiocore.pushlistener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway.push.AioPushException;
import com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway.push.AioPushState;
import com.jalsavik.aiocore.logger.Logger;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.AioGatewayFunctions;

public class PushListenerTest {

	/**
	 * Filled on the listener's thread and polled with timeouts by the test thread.
	 */
	private final BlockingQueue<AioPushState> received = new LinkedBlockingQueue<>();
	private final List<Throwable> logged = new CopyOnWriteArrayList<>();
	private final PushListener.PushCallback callback = (states, sa) -> received.addAll(Arrays.asList(states));
	private PushListener listener;

	/** Starts the listener as its caller does and waits until it hands on a pushed state. */
	@Before
	public void start() throws Exception {
		// A Logger built as a proxy: any call with two arguments is taken to carry a Throwable in
		// the second, and is recorded.
		Logger logger = (Logger) Proxy.newProxyInstance(Logger.class.getClassLoader(), new Class<?>[] { Logger.class },
				(proxy, method, args) -> {
					if (args != null && args.length == 2)
						logged.add((Throwable) args[1]);
					return null;
				});
		listener = new PushListener((type, clazz) -> logger);
		listener.setPushCallback(callback);
		listener.startService();
		// Keeps pushing a known FS20 state until one arrives, at most 50 tries of 100 ms, so the
		// test does not run before the listener can receive. The pause and clear drop any warm-up
		// states still in flight.
		for (int i = 0; i < 50 && received.poll(100, TimeUnit.MILLISECONDS) == null; i++)
			AioGatewayFunctions.push("FS20", "0102031000");
		Thread.sleep(200);
		received.clear();
	}

	@After
	public void stop() {
		listener.stopService();
	}

	@Test
	public void handsPushedStatesToTheCallback() throws Exception {
		// The first six digits give the address 04.05.06, and the trailing 0000 reads as the state
		// off under the empty key.
		AioGatewayFunctions.push("FS20", "0405060000");
		AioPushState state = received.poll(2, TimeUnit.SECONDS);
		assertEquals("04.05.06", state.get_deviceAddress());
		assertEquals("off", state.get_deviceStates().get(""));
		assertEquals("127.0.0.1", state.getSourceAddr());
		AioGatewayFunctions.push("SI", "ABCDEF20");
		state = received.poll(2, TimeUnit.SECONDS);
		// A null poll means nothing arrived within two seconds, and the message names that failure
		// before any field is read.
		assertNotNull("SI push dropped", state);
		assertEquals("SIAU", state.get_deviceType());
		assertEquals("closed", state.get_deviceStates().get(""));
	}

	@Test
	public void logsAPushItCannotResolve() throws Exception {
		// Only eight digits, against the ten in the pushes that resolve, so no state reaches the
		// callback.
		AioGatewayFunctions.push("FS20", "01020312");
		assertNull(received.poll(500, TimeUnit.MILLISECONDS));
		// the listener's logger is shared, so the last test's listener may log its closing too
		assertTrue(logged.stream().anyMatch(thrown -> thrown instanceof AioPushException));
	}
}
