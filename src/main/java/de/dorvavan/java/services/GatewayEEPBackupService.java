package de.dorvavan.java.services;

import de.dorvavan.message.Gateway;

import java.io.File;
import java.io.IOException;

/**
 * Backs a gateway's EEPROM (and its RF EEPROM, where it has one) up to a file and restores it,
 * in the background; the listeners hear the progress.
 */
public interface GatewayEEPBackupService {

	void setEEPBackupListener(GatewayEEPBackupServiceListener listener);

	void setRFEEPBackupListener(GatewayRFEEPBackupServiceListener listener);

	void startBackupEEP(String ipAddress, String port, String adminPassword, File file, Gateway gateway) throws IOException;

	void startRestoreEEP(String ipAddress, String port, String adminPassword, File file, Gateway gateway) throws IOException;
}
