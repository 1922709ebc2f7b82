package de.dorvavan.java.services;

/**
 * Hears the progress of an RF EEPROM backup or restore.
 */
public interface GatewayRFEEPBackupServiceListener {

	void onStartBackupRFEEP(int totalProgress);

	void onBackupRFEEPProgress(int currentProgress, String msg);

	void onBackupRFEEPFinish();

	void onBackupRFEEPError(String msg);

	void onStartRestoreRFEEP(int totalProgress);

	void onRestoreRFEEPProgress(int currentProgress, String msg);

	void onRestoreRFEEPFinish();

	void onRestoreRFEEPError(String msg);

	void onRestoreRFEEPResetGateway();
}
