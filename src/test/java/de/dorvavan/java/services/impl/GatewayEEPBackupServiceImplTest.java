package de.dorvavan.java.services.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.dorvavan.java.services.GatewayEEPBackupService;
import de.dorvavan.java.services.GatewayEEPBackupServiceFactory;
import de.dorvavan.java.services.GatewayEEPBackupServiceListener;
import de.dorvavan.java.services.GatewayRFEEPBackupServiceListener;
import de.dorvavan.message.Gateway;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.GatewayStandIn;

public class GatewayEEPBackupServiceImplTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final GatewayStandIn gateway;
	private final String port;
	private final Gateway currentGateway = new Gateway();
	private final List<String> events = new CopyOnWriteArrayList<>();
	private final Semaphore ended = new Semaphore(0);
	private final GatewayEEPBackupService service = GatewayEEPBackupServiceFactory.getService();

	public GatewayEEPBackupServiceImplTest() throws Exception {
		gateway = new GatewayStandIn("127.0.0.1", 0);
		port = String.valueOf(gateway.http().port());
		gateway.settings.put("NAME", "Hall");
		gateway.settings.put("rfEEPROM", "0A0B0C");
		currentGateway.setHwv("f3");
		currentGateway.setFWVersion("2.8.0");
		currentGateway.setRFV("0101");
		// the dialog listens to both; the last event of a backup or restore ends the wait
		Object listener = Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {GatewayEEPBackupServiceListener.class, GatewayRFEEPBackupServiceListener.class}, (proxy, method, args) -> {
					// Callback names lose their leading "on". A progress callback is recorded only
					// when its first argument is 1, so each progress series shows up once, however
					// many steps are reported. Other callbacks get their first argument appended:
					// onStartBackupEEP(8) becomes "StartBackupEEP 8". args is null for a callback
					// without parameters.
					String name = method.getName().replaceFirst("^on", "");
					if (!name.contains("Progress") || (int) args[0] == 1)
						events.add(name + (args == null || name.contains("Progress") ? "" : " " + args[0]));
					// Only the outer EEP finish or error ends a wait. RF events such as
					// BackupRFEEPFinish don't match the pattern, so the RF step ending first
					// doesn't release the test early.
					if (name.matches("(Backup|Restore)EEP(Finish|Error)"))
						ended.release();
					return null;
				});
		service.setEEPBackupListener((GatewayEEPBackupServiceListener) listener);
		service.setRFEEPBackupListener((GatewayRFEEPBackupServiceListener) listener);
	}

	@After
	public void stop() {
		gateway.stop();
	}

	private void awaitEnd() throws InterruptedException {
		// Fails instead of hanging if no end event arrives within ten seconds.
		assertTrue(ended.tryAcquire(10, TimeUnit.SECONDS));
	}

	@Test
	public void backsUpAndRestoresTheEepromAndTheRfEeprom() throws Exception {
		File file = folder.newFile("gateway.backup");
		service.startBackupEEP("127.0.0.1", port, "wrong", file, currentGateway);
		awaitEnd();
		assertEquals(List.of("BackupEEPError wrong admin password"), events);

		events.clear();
		service.startBackupEEP("127.0.0.1", port, "admin", file, currentGateway);
		awaitEnd();
		assertEquals(List.of("StartBackupEEP 8", "BackupEEPProgress", "StartBackupRFEEP 2", "BackupRFEEPProgress",
				"BackupRFEEPFinish", "BackupEEPFinish"), events);
		List<String> lines = Files.readAllLines(file.toPath());
		assertTrue(lines.get(0).contains(hex("NAME=Hall\n")) && lines.get(0).contains(hex("adminPassword=admin\n")));
		assertTrue(lines.get(0).endsWith("FF"));
		// 2048 hex digits, that is 1024 bytes, plus four more characters, with unused bytes ending
		// in FF.
		assertEquals(4 + 2048, lines.get(0).length());
		assertTrue(lines.get(1).startsWith("RFEEP:0A0B0CFFFF"));
		assertEquals("APWD:admin", lines.get(2));

		gateway.settings.put("NAME", "Kitchen");
		gateway.settings.put("adminPassword", "new");
		// Changing NAME and the password and emptying rfEEPROM lets the asserts below show that
		// the restore wrote back the saved values.
		gateway.settings.put("rfEEPROM", "");
		events.clear();
		// The restore logs in with the current password "new". The ChangeAdminPassword event shows
		// that it then puts back the saved password "admin".
		service.startRestoreEEP("127.0.0.1", port, "new", file, currentGateway);
		awaitEnd();
		assertEquals(List.of("StartRestoreEEP 8", "RestoreEEPProgress", "StartRestoreRFEEP 2", "RestoreRFEEPProgress",
				"RestoreRFEEPResetGateway", "RestoreEEPResetGateway", "ChangeAdminPassword admin", "RestoreRFEEPFinish",
				"RestoreEEPFinish"), events);
		assertEquals("Hall", gateway.settings.get("NAME"));
		assertEquals("admin", gateway.settings.get("adminPassword"));
		assertTrue(gateway.settings.get("rfEEPROM").startsWith("0A0B0CFF"));
	}

	private static String hex(String text) {
		// Two uppercase hex digits per UTF-8 byte, so "A\n" gives "410A". This is the form the
		// settings take in the backup's first line.
		StringBuilder hex = new StringBuilder();
		for (byte b : text.getBytes(StandardCharsets.UTF_8))
			hex.append(String.format("%02X", b));
		return hex.toString();
	}
}
