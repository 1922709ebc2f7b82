package de.dorvavan.java.services.impl;

import de.dorvavan.java.services.FirmwareCheckService;
import de.dorvavan.java.services.event.FirmwareUpdateEvent;
import de.dorvavan.java.services.listener.FirmwareUpdateServiceListener;
import de.dorvavan.message.Gateway;
import de.dorvavan.model.FirmwareUpdateInfo;
import de.dorvavan.model.RFFirmwareUpdateInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Fetches the firmware list from the update server in the background and keeps it. The list is a
 * text file, one firmware a line: type ("gw" for a gateway firmware, "rf" for an RF chip
 * firmware), hardware id (hwv and swv for "gw", the RF chip version for "rf"), version, download
 * URL, MD5 and size in bytes, separated by blanks; lines starting with "#" are comments.
 */
public class FirmwareCheckServiceImpl implements FirmwareCheckService {

	private static final String FIRMWARE_LIST_URL = "http://updates.example/download/firmware/aiogateway/firmware.txt";
	private static final String NOT_AVAILABLE = "n.a.";
	private static final int RETRY_INTERVAL = 30000;
	private static Log logger = LogFactory.getLog(FirmwareCheckServiceImpl.class);

	/** Firmwares by type and hardware id, e.g. "gw f3f3" or "rf 0101". */
	private final Map<String, FirmwareUpdateInfo> firmwares = new ConcurrentHashMap<String, FirmwareUpdateInfo>();

	@Override
	public void startUpdateServiceDaemon(final FirmwareUpdateServiceListener listener) {
		Thread th = new Thread(new Runnable() {
			public void run() {
				while (true) {
					try {
						loadFirmwareList();
						if (listener != null)
							listener.onRemoteSiteAvailable(new FirmwareUpdateEvent(FirmwareCheckServiceImpl.this));
						return;
					} catch (IOException e) {
						logger.warn("Cannot read the firmware list, trying again later.", e);
					}
					try {
						Thread.sleep(RETRY_INTERVAL);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}, "Firmware list");
		th.setDaemon(true);
		th.start();
	}

	private void loadFirmwareList() throws IOException {
		HttpURLConnection urlConn = (HttpURLConnection) new URL(FIRMWARE_LIST_URL).openConnection();
		urlConn.setConnectTimeout(5000);
		urlConn.setReadTimeout(5000);
		BufferedReader br = new BufferedReader(new InputStreamReader(urlConn.getInputStream(), StandardCharsets.UTF_8));
		try {
			String line;
			while ((line = br.readLine()) != null) {
				String[] fields = line.trim().split("\\s+");
				if (fields.length < 6 || fields[0].startsWith("#"))
					continue;
				String key = (fields[0] + " " + fields[1]).toLowerCase();
				if (fields[0].equalsIgnoreCase("rf"))
					firmwares.put(key, new RFFirmwareUpdateInfo(fields[2], fields[3], fields[4], fields[5]));
				else
					firmwares.put(key, new FirmwareUpdateInfo(fields[2], fields[3], fields[4], fields[5]));
			}
		} finally {
			br.close();
		}
	}

	/** @return the gateway firmware, or one with version "n.a." and no URL when it is not known */
	@Override
	public FirmwareUpdateInfo getFirmwareUpdateInfo(Gateway gateway, String hwv, String swv) {
		FirmwareUpdateInfo info = firmwares.get(("gw " + (hwv == null ? "" : hwv) + (swv == null ? "" : swv)).toLowerCase());
		return info != null ? info : new FirmwareUpdateInfo(NOT_AVAILABLE, null, null, "0");
	}

	/** @return the RF chip firmware, or null when it is not known */
	@Override
	public RFFirmwareUpdateInfo getRFFirmwareUpdateInfo(Gateway gateway, String rfv) {
		return (RFFirmwareUpdateInfo) firmwares.get(("rf " + rfv).toLowerCase());
	}

	@Override
	public String getLatestVersion(Gateway gateway, String hwv, String swv) {
		return getFirmwareUpdateInfo(gateway, hwv, swv).getVersion();
	}

	@Override
	public String getRFLatestVersion(Gateway gateway, String rfv) {
		RFFirmwareUpdateInfo info = getRFFirmwareUpdateInfo(gateway, rfv);
		return info != null ? info.getVersion() : NOT_AVAILABLE;
	}
}
