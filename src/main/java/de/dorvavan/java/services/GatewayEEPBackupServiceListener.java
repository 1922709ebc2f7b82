package de.dorvavan.java.services;

/**
 * Hears the progress of an EEPROM backup or restore.
 */
public interface GatewayEEPBackupServiceListener {

	void onStartBackupEEP(int totalProgress);

	void onBackupEEPProgress(int currentProgress, String msg);

	void onBackupEEPFinish();

	void onBackupEEPError(String msg);

	void onStartRestoreEEP(int totalProgress);

	void onRestoreEEPProgress(int currentProgress, String msg);

	void onRestoreEEPFinish();

	void onRestoreEEPError(String msg);

	void onRestoreEEPResetGateway();

	/** The restore changed the admin password to this one. */
	void onChangeAdminPassword(String password);
}
