package de.dorvavan.java.services.event;

import java.util.EventObject;

/**
 * The firmware list server has answered.
 */
public class FirmwareUpdateEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public FirmwareUpdateEvent(Object source) {
		super(source);
	}
}
