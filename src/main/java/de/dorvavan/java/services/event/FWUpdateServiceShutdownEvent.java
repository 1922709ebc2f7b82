package de.dorvavan.java.services.event;

import java.util.EventObject;

/**
 * A firmware update service has shut down.
 */
public class FWUpdateServiceShutdownEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public FWUpdateServiceShutdownEvent(Object source) {
		super(source);
	}
}
