package com.jalsavik.upnp.service.model;

/**
 * A position or duration in a track, written as H:MM:SS for seek targets and DIDL-Lite.
 */
public class MediaTime {
	private long millis;

	public MediaTime(long millis) {
		this.millis = millis;
	}

	@Override
	public String toString() {
		// Milliseconds are cut off, not rounded: 3725999 gives "1:02:05".
		long seconds = millis / 1000;
		return String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}
}
