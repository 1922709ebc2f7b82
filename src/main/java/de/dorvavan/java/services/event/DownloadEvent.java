package de.dorvavan.java.services.event;

import java.util.EventObject;

/**
 * Progress of a download: the bytes downloaded so far.
 */
public class DownloadEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final int sizeDownloaded;

	public DownloadEvent(Object source, int sizeDownloaded) {
		super(source);
		this.sizeDownloaded = sizeDownloaded;
	}

	public int getSizeDownloaded() {
		return sizeDownloaded;
	}
}
