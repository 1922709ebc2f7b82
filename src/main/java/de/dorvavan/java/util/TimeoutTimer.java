/*
 * Runs a one-shot countdown on a daemon Timer. startTimer cancels any pending countdown first, and
 * on expiry each listener is called on the timer's thread. Set the timeout before startTimer,
 * since the delay is read when scheduling.
 */
package de.dorvavan.java.util;

import de.dorvavan.java.services.listener.TimeoutListener;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Calls its listeners once when the timeout runs out, unless it is stopped first.
 */
public class TimeoutTimer {

	/**
	 * A copy-on-write list lets listeners be added while a timeout is being delivered.
	 */
	private final List<TimeoutListener> listeners = new CopyOnWriteArrayList<>();
	private int timeout;
	private Timer timer;

	public void setTimeout(int milliseconds) {
		timeout = milliseconds;
	}

	public void addListener(TimeoutListener listener) {
		listeners.add(listener);
	}

	public synchronized void startTimer() {
		stopTimer();
		timer = new Timer("timeout", true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				for (TimeoutListener listener : listeners)
					listener.onTimeout();
			}
		}, timeout);
	}

	public synchronized void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
}
