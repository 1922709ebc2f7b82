/*
 * Carries why a download failed as an event. The constructor stores a DownloadErrorReason beside
 * the source, and getErrorReason returns it unchanged.
 */
package de.dorvavan.java.services.event;

import java.util.EventObject;

/**
 * A download failed.
 */
public class DownloadErrorEvent extends EventObject {

	public static enum DownloadErrorReason {
		CONNECTION_ERROR,
		HTTP_ERROR,
		IO_ERROR,
		/** The file kept failing its MD5 check. */
		MD5_ERROR
	}

	private static final long serialVersionUID = 1L;

	private final DownloadErrorReason errorReason;

	public DownloadErrorEvent(Object source, DownloadErrorReason errorReason) {
		super(source);
		this.errorReason = errorReason;
	}

	public DownloadErrorReason getErrorReason() {
		return errorReason;
	}
}
