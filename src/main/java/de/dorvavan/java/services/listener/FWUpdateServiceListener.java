/*
 * Callbacks of a firmware update service at two levels: the service's startup and shutdown, and
 * within it each transfer's start, end and per-packet progress. Errors arrive through their own
 * callback, and each callback has its own event type.
 */
package de.dorvavan.java.services.listener;

import de.dorvavan.java.services.event.FWUpdateErrorEvent;
import de.dorvavan.java.services.event.FWUpdateServiceShutdownEvent;
import de.dorvavan.java.services.event.FWUpdateServiceStartEvent;
import de.dorvavan.java.services.event.PacketTransferedEvent;
import de.dorvavan.java.services.event.TransferEndEvent;
import de.dorvavan.java.services.event.TransferStartEvent;

/**
 * Hears the course of a firmware update service.
 */
public interface FWUpdateServiceListener {

	void onServiceStartup(FWUpdateServiceStartEvent event);

	void onServiceShutdown(FWUpdateServiceShutdownEvent event);

	void onTransferStart(TransferStartEvent event);

	void onTransferEnd(TransferEndEvent event);

	void onOnePacketTransfered(PacketTransferedEvent event);

	void onErrorOccurs(FWUpdateErrorEvent event);
}
