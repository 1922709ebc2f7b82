package de.dorvavan.java.services;

import de.dorvavan.java.services.listener.FWUpdateServiceListener;
import de.dorvavan.message.Gateway;

import java.io.File;
import java.io.IOException;

/**
 * Pushes a firmware file to a gateway, or serves it to the gateway.
 */
public interface FirmwareUpdateService extends Runnable {

	/**
	 * Starts the service on the firmware in the directory.
	 * @return the local port the service uses
	 */
	int startService(File directory, Gateway gateway) throws IOException;

	/**
	 * Extends Runnable, so the service's work runs when a thread calls run.
	 */
	void shutDown();

	void addFWUpdateServiceListener(FWUpdateServiceListener listener);

	int getPort();

	File getDirectory();

	void setFWFileName(String fileName);

	/** Makes the gateway jump to its bootloader. */
	void sendJumpMessage() throws IOException;

	void startPushing();
}
