package de.dorvavan.java.services;

import de.dorvavan.java.services.listener.FirmwareUpdateServiceListener;
import de.dorvavan.message.Gateway;
import de.dorvavan.model.FirmwareUpdateInfo;
import de.dorvavan.model.RFFirmwareUpdateInfo;

/**
 * Knows the latest firmware for each gateway from the firmware list on the update server.
 */
public interface FirmwareCheckService {

	/** Fetches the firmware list in the background and tells the listener once it has it. */
	void startUpdateServiceDaemon(FirmwareUpdateServiceListener listener);

	/**
	 * These answer from the list the daemon fetched, so wait for its listener before relying on
	 * them.
	 */
	FirmwareUpdateInfo getFirmwareUpdateInfo(Gateway gateway, String hwv, String swv);

	RFFirmwareUpdateInfo getRFFirmwareUpdateInfo(Gateway gateway, String rfv);

	/** @return the latest version, or "n.a." when it is not known */
	String getLatestVersion(Gateway gateway, String hwv, String swv);

	/** @return the latest RF version, or "n.a." when it is not known */
	String getRFLatestVersion(Gateway gateway, String rfv);
}
