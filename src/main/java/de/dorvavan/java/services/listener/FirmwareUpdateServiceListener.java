package de.dorvavan.java.services.listener;

import de.dorvavan.java.services.event.FirmwareUpdateEvent;

/**
 * Hears the firmware list server answer.
 */
public interface FirmwareUpdateServiceListener {

	void onRemoteSiteAvailable(FirmwareUpdateEvent event);
}
