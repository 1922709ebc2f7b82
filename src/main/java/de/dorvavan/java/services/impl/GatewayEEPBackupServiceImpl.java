/*
 * Both operations run on a new thread and report only through the two listeners, so set the
 * listeners before calling a start method. A backup reads the EEPROM and, if the gateway supports
 * it, the RF EEPROM block by block through readMemory, then writes the file once at the end. A
 * failure therefore leaves the file untouched. A restore parses the file on the caller's thread,
 * writes it in 128-byte blocks through writeMemory, and then restarts the gateway. Every gateway
 * call goes through request.
 */
package de.dorvavan.java.services.impl;

import de.dorvavan.java.services.GatewayAuthException;
import de.dorvavan.java.services.GatewayEEPBackupService;
import de.dorvavan.java.services.GatewayEEPBackupServiceListener;
import de.dorvavan.java.services.GatewayExecutionException;
import de.dorvavan.java.services.GatewayRFEEPBackupServiceListener;
import de.dorvavan.message.Gateway;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Backs up and restores a gateway's EEPROM, and its RF EEPROM where it supports that, through the
 * gateway's HTTP functions:
 * <ul>
 * <li>{@code getEEP&addr=n} (getRFEEP) answers {@code {XC_SUC}{"SIZE":size,"DATA":"hex"}}, a block
 * of the memory from address n and the memory's size;</li>
 * <li>{@code setEEP&addr=n&data=hex} (setRFEEP) writes the bytes from address n;</li>
 * <li>{@code restart} restarts the gateway, which then runs on what its EEPROM holds.</li>
 * </ul>
 * The .backup file holds the lines {@code EEP:hex}, {@code RFEEP:hex} (if backed up) and
 * {@code APWD:} the admin password the EEPROM holds.
 */
public class GatewayEEPBackupServiceImpl implements GatewayEEPBackupService {

	/**
	 * The function slot also carries that function's own parameters; "getEEP&addr=0" yields
	 * "...XC_FNC=getEEP&addr=0&XC_PASS=...".
	 */
	private static final String XC_FNC = "http://%s:%s/command?XC_FNC=%s&XC_PASS=%s";
	/**
	 * Bytes per write request, so 256 hex digits.
	 */
	private static final int WRITE_BLOCK = 128;
	private static Log logger = LogFactory.getLog(GatewayEEPBackupServiceImpl.class);
	private GatewayEEPBackupServiceListener eepListener;
	private GatewayRFEEPBackupServiceListener rfEepListener;

	@Override
	public void setEEPBackupListener(GatewayEEPBackupServiceListener listener) {
		eepListener = listener;
	}

	@Override
	public void setRFEEPBackupListener(GatewayRFEEPBackupServiceListener listener) {
		rfEepListener = listener;
	}

	@Override
	public void startBackupEEP(final String ipAddress, final String port, final String adminPassword, final File file, final Gateway gateway) throws IOException {
		new Thread(new Runnable() {
			public void run() {
				String backup;
				try {
					// An EEPROM failure returns before the RF read and before any file write.
					backup = "EEP:" + readMemory(ipAddress, port, adminPassword, "getEEP", false) + "\n";
				} catch (Exception e) {
					logger.error("EEPROM backup failed.", e);
					eepListener.onBackupEEPError(reason(e));
					return;
				}
				// An RF failure returns without writing the file, and only the RF listener hears
				// of it.
				if (gateway.supportedRFEEPROMBackup()) {
					try {
						backup += "RFEEP:" + readMemory(ipAddress, port, adminPassword, "getRFEEP", true) + "\n";
					} catch (Exception e) {
						logger.error("RF EEPROM backup failed.", e);
						rfEepListener.onBackupRFEEPError(reason(e));
						return;
					}
				}
				try {
					// The current password is stored so that a restore can tell whether the
					// gateway's password will change.
					Files.write(file.toPath(), (backup + "APWD:" + adminPassword + "\n").getBytes(StandardCharsets.UTF_8));
				} catch (IOException e) {
					eepListener.onBackupEEPError(reason(e));
					return;
				}
				if (gateway.supportedRFEEPROMBackup())
					rfEepListener.onBackupRFEEPFinish();
				eepListener.onBackupEEPFinish();
			}
		}, "EEPROM backup").start();
	}

	/**
	 * Reads the backup file here, so that an unreadable one throws to the caller, then writes it
	 * to the gateway in the background and restarts the gateway.
	 */
	@Override
	public void startRestoreEEP(final String ipAddress, final String port, final String adminPassword, File file, final Gateway gateway) throws IOException {
		String eep = null;
		String rfEep = null;
		String backupPassword = null;
		// Unknown lines are ignored, and a later line with the same prefix overrides an earlier
		// one.
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			if (line.startsWith("EEP:"))
				eep = line.substring(4);
			else if (line.startsWith("RFEEP:"))
				rfEep = line.substring(6);
			else if (line.startsWith("APWD:"))
				backupPassword = line.substring(5);
		}
		// The RFEEP line is optional; the EEP and APWD lines are required.
		if (eep == null || backupPassword == null)
			throw new IOException("not a backup file");
		final String eepData = eep;
		// RF data in the file is dropped for a gateway without RF backup support.
		final String rfEepData = gateway.supportedRFEEPROMBackup() ? rfEep : null;
		final String newPassword = backupPassword;
		new Thread(new Runnable() {
			public void run() {
				try {
					// Writes use the current password, because the restored memory only takes
					// effect after the restart.
					writeMemory(ipAddress, port, adminPassword, "setEEP", eepData, false);
				} catch (Exception e) {
					logger.error("EEPROM restore failed.", e);
					eepListener.onRestoreEEPError(reason(e));
					return;
				}
				if (rfEepData != null) {
					try {
						writeMemory(ipAddress, port, adminPassword, "setRFEEP", rfEepData, true);
					} catch (Exception e) {
						logger.error("RF EEPROM restore failed.", e);
						rfEepListener.onRestoreRFEEPError(reason(e));
						return;
					}
					rfEepListener.onRestoreRFEEPResetGateway();
				}
				// The reset notices come before the restart request is sent.
				eepListener.onRestoreEEPResetGateway();
				try {
					request(ipAddress, port, "restart", adminPassword);
				} catch (IOException | JSONException e) {
					logger.error("Gateway restart failed.", e);
					eepListener.onRestoreEEPError(reason(e));
					return;
				}
				// The password change is reported only after a successful restart, and only if the
				// backup holds a different password.
				if (!newPassword.equals(adminPassword))
					eepListener.onChangeAdminPassword(newPassword);
				if (rfEepData != null)
					rfEepListener.onRestoreRFEEPFinish();
				eepListener.onRestoreEEPFinish();
			}
		}, "EEPROM restore").start();
	}

	/**
	 * The address sent is the number of bytes read so far. size starts at 1 so the first request
	 * happens, and its reply sets the real size and block count. For example, SIZE 1024 with 256
	 * hex digits per reply gives (2048+255)/256 = 8 blocks, at addresses 0, 128, …, 896. Empty
	 * DATA throws, which stops the loop from repeating the same address forever.
	 */
	private String readMemory(String ipAddress, String port, String password, String function, boolean rf) throws IOException, JSONException {
		StringBuilder hex = new StringBuilder();
		int size = 1;
		int blocks = 0;
		while (hex.length() / 2 < size) {
			JSONObject reply = request(ipAddress, port, function + "&addr=" + hex.length() / 2, password);
			String data = reply.getString("DATA");
			if (data.length() == 0)
				throw new GatewayExecutionException("no data at address " + hex.length() / 2);
			if (blocks == 0) {
				size = reply.getInt("SIZE");
				int total = (size * 2 + data.length() - 1) / data.length();
				if (rf)
					rfEepListener.onStartBackupRFEEP(total);
				else
					eepListener.onStartBackupEEP(total);
			}
			hex.append(data);
			blocks++;
			if (rf)
				rfEepListener.onBackupRFEEPProgress(blocks, "EEPROM");
			else
				eepListener.onBackupEEPProgress(blocks, "EEPROM");
		}
		return hex.toString();
	}

	private void writeMemory(String ipAddress, String port, String password, String function, String hex, boolean rf) throws IOException, JSONException {
		// This is a ceiling division over bytes. A 1000-byte backup (2000 hex digits) gives
		// (1000+127)/128 = 8 blocks, the last holding 104 bytes.
		int total = (hex.length() / 2 + WRITE_BLOCK - 1) / WRITE_BLOCK;
		if (rf)
			rfEepListener.onStartRestoreRFEEP(total);
		else
			eepListener.onStartRestoreEEP(total);
		for (int block = 0; block < total; block++) {
			// Indices count hex digits while addresses count bytes. Block 1 sends digits 256 to
			// 511 at address 128.
			String data = hex.substring(block * WRITE_BLOCK * 2, Math.min(hex.length(), (block + 1) * WRITE_BLOCK * 2));
			request(ipAddress, port, function + "&addr=" + block * WRITE_BLOCK + "&data=" + data, password);
			if (rf)
				rfEepListener.onRestoreRFEEPProgress(block + 1, "EEPROM");
			else
				eepListener.onRestoreEEPProgress(block + 1, "EEPROM");
		}
	}

	private static String reason(Exception e) {
		// An authentication failure becomes a readable reason; any other exception passes on its
		// own message.
		return e instanceof GatewayAuthException ? "wrong admin password" : e.getMessage();
	}

	/** @return the JSON the gateway answers after {XC_SUC}, or null when it answers nothing more */
	private JSONObject request(String ipAddress, String port, String function, String password) throws IOException, JSONException {
		// A null password is sent as an empty one.
		return GatewaySettingServiceImpl.doHttpRequest(String.format(XC_FNC, ipAddress, port, function, password == null ? "" : password));
	}
}
