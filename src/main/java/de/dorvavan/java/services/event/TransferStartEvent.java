package de.dorvavan.java.services.event;

import java.util.EventObject;

/**
 * A firmware transfer starts: its packet count and file size, and whether it flashes the RF chip.
 */
public class TransferStartEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public boolean flashRF;
	private int numberOfPackets;
	private long fileSize;

	public TransferStartEvent(Object source) {
		super(source);
	}

	public int getNumberOfPackets() {
		return numberOfPackets;
	}

	public void setNumberOfPackets(int numberOfPackets) {
		this.numberOfPackets = numberOfPackets;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}
}
