package de.dorvavan.java.services.impl;

import de.dorvavan.java.services.event.DownloadFinishedEvent;
import de.dorvavan.java.services.listener.DownloadTaskListener;

import java.io.File;

/**
 * Downloads a gateway firmware and, if it has a URL, the RF chip firmware into the temp
 * directory. The gateway firmware is saved as aio.hex (aio.mfb for an .mfb URL), which the flash
 * services read there; the progress counts the bytes of both files.
 */
public class DownloadTaskEx implements Runnable {

	private final String fwUrl;
	private final String rfUrl;
	private final DownloadTaskListener listener;

	public DownloadTaskEx(String fwUrl, String rfUrl, DownloadTaskListener listener) {
		this.fwUrl = fwUrl;
		this.rfUrl = rfUrl;
		this.listener = listener;
	}

	@Override
	public void run() {
		File dir = new File(System.getProperty("java.io.tmpdir"));
		boolean mfb = fwUrl != null && fwUrl.toLowerCase().endsWith(".mfb");
		File fwFile = new File(dir, mfb ? "aio.mfb" : "aio.hex");
		int downloaded = DownloadTask.download(this, fwUrl, fwFile, "Downloading firmware", 0, listener);
		if (downloaded < 0)
			return;
		File rfFile = null;
		if (rfUrl != null) {
			rfFile = new File(dir, "aio_rf.hex");
			if (DownloadTask.download(this, rfUrl, rfFile, "Downloading RF firmware", downloaded, listener) < 0)
				return;
		}
		listener.onFinishedDownload(new DownloadFinishedEvent(this, fwFile, rfFile));
	}
}
