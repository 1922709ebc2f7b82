package de.dorvavan.java.services.event;

import java.util.EventObject;

/**
 * The last packet of a firmware transfer is acknowledged.
 */
public class TransferEndEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public TransferEndEvent(Object source) {
		super(source);
	}
}
