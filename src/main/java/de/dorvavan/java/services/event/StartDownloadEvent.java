package de.dorvavan.java.services.event;

import java.util.EventObject;

/**
 * A download starts: its length in bytes and the text shown for it.
 */
public class StartDownloadEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final int contentLength;
	private final String message;

	public StartDownloadEvent(Object source, int contentLength, String message) {
		super(source);
		this.contentLength = contentLength;
		this.message = message;
	}

	public int getContentLength() {
		return contentLength;
	}

	public String getMessage() {
		return message;
	}
}
