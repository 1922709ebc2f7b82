package de.dorvavan.java.services.event;

import java.util.EventObject;

/**
 * One packet of a firmware transfer is acknowledged.
 */
public class PacketTransferedEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private int packetNumber;

	public PacketTransferedEvent(Object source) {
		super(source);
	}

	public int getPacketNumber() {
		return packetNumber;
	}

	/**
	 * The TFTP server sets this to the 1-based block number just acknowledged, so it counts up to
	 * the packet total given at the start of the transfer.
	 */
	public void setPacketNumber(int packetNumber) {
		this.packetNumber = packetNumber;
	}
}
