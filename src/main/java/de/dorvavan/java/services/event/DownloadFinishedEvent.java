package de.dorvavan.java.services.event;

import java.io.File;
import java.util.EventObject;

/**
 * A download finished: the firmware file and the RF firmware file, which may be null.
 */
public class DownloadFinishedEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final File fwFile;
	private final File rfFile;

	public DownloadFinishedEvent(Object source, File fwFile, File rfFile) {
		super(source);
		this.fwFile = fwFile;
		this.rfFile = rfFile;
	}

	public File getFwFile() {
		return fwFile;
	}

	public File getRfFile() {
		return rfFile;
	}
}
