/*
 * Callbacks through which a download reports its start, its progress every 10 KB, its end and any
 * error, each with its own event object carrying the details.
 */
package de.dorvavan.java.services.listener;

import de.dorvavan.java.services.event.DownloadErrorEvent;
import de.dorvavan.java.services.event.DownloadEvent;
import de.dorvavan.java.services.event.DownloadFinishedEvent;
import de.dorvavan.java.services.event.StartDownloadEvent;

/**
 * Hears the course of a download.
 */
public interface DownloadTaskListener {

	void onStartDownload(StartDownloadEvent event);

	void onFinishedDownload(DownloadFinishedEvent event);

	void onError(DownloadErrorEvent event);

	/** Called after each 10 KB. */
	void onTenKBDownloaded(DownloadEvent event);
}
