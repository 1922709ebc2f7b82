/*
 * Downloads a firmware file over HTTP into a given file as a timer task, and reports the start,
 * each 10 KB, errors and completion to one listener. Its static download method is also used by
 * DownloadTaskEx, which chains two downloads and passes the running byte count in, so the progress
 * spans both files.
 */
package de.dorvavan.java.services.impl;

import de.dorvavan.java.services.event.DownloadErrorEvent;
import de.dorvavan.java.services.event.DownloadEvent;
import de.dorvavan.java.services.event.DownloadFinishedEvent;
import de.dorvavan.java.services.event.StartDownloadEvent;
import de.dorvavan.java.services.listener.DownloadTaskListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.TimerTask;

/**
 * Downloads one firmware file over HTTP to the given file.
 */
public class DownloadTask extends TimerTask {

	private static final int TEN_KB = 10 * 1024;
	private final String url;
	private final DownloadTaskListener listener;
	private final File file;

	public DownloadTask(String url, DownloadTaskListener listener, File file) {
		this.url = url;
		this.listener = listener;
		this.file = file;
	}

	@Override
	public void run() {
		// A negative result means download has already reported the error, so only a success
		// reports the finish, with no RF file.
		if (download(this, url, file, "Downloading firmware", 0, listener) >= 0)
			listener.onFinishedDownload(new DownloadFinishedEvent(this, file, null));
	}

	/**
	 * Downloads the URL to the file, telling the listener of the start, of each 10 KB counted on
	 * from the bytes already downloaded, and of an error.
	 * @return the bytes downloaded so far, or -1 after an error
	 */
	static int download(Object source, String url, File file, String message, int downloaded, DownloadTaskListener listener) {
		// The reason starts as a connection error and switches to IO_ERROR once the response is
		// accepted, so a failure while reading the body is reported as an I/O error.
		DownloadErrorEvent.DownloadErrorReason reason = DownloadErrorEvent.DownloadErrorReason.CONNECTION_ERROR;
		try {
			HttpURLConnection urlConn = (HttpURLConnection) new URL(url).openConnection();
			urlConn.setConnectTimeout(5000);
			urlConn.setReadTimeout(5000);
			if (urlConn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				listener.onError(new DownloadErrorEvent(source, DownloadErrorEvent.DownloadErrorReason.HTTP_ERROR));
				return -1;
			}
			listener.onStartDownload(new StartDownloadEvent(source, urlConn.getContentLength(), message));
			reason = DownloadErrorEvent.DownloadErrorReason.IO_ERROR;
			InputStream in = urlConn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[4096];
				int read;
				while ((read = in.read(buffer)) > 0) {
					out.write(buffer, 0, read);
					// Reports each time the running total crosses a 10 KB boundary. With
					// downloaded 10000 and read 4096, 14096/10240 = 1 is greater than 10000/10240
					// = 0, so one event is sent with 14096. A 4096-byte read can't cross two
					// boundaries at once.
					if ((downloaded + read) / TEN_KB > downloaded / TEN_KB)
						listener.onTenKBDownloaded(new DownloadEvent(source, downloaded + read));
					downloaded += read;
				}
			} finally {
				out.close();
				in.close();
			}
			return downloaded;
		} catch (IOException e) {
			listener.onError(new DownloadErrorEvent(source, reason));
			return -1;
		}
	}
}
