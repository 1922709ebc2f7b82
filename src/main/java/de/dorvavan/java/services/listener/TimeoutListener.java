package de.dorvavan.java.services.listener;

/**
 * Hears a timer run out.
 */
public interface TimeoutListener {

	/**
	 * Runs on the timer's own thread, not the one that started it.
	 */
	void onTimeout();
}
