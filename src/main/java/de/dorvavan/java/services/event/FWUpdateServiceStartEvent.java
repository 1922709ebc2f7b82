package de.dorvavan.java.services.event;

import java.util.EventObject;

/**
 * A firmware update service has started.
 */
public class FWUpdateServiceStartEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public FWUpdateServiceStartEvent(Object source) {
		super(source);
	}
}
