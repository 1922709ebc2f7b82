package de.dorvavan.java.services.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.dorvavan.java.services.FirmwareCheckService;
import de.dorvavan.java.services.FirmwareCheckServiceFactory;
import de.dorvavan.java.services.GatewayDiscoveryService;
import de.dorvavan.java.services.GatewayDiscoveryServiceFactory;
import de.dorvavan.java.services.event.AuthErrorEvent;
import de.dorvavan.java.services.event.DownloadFinishedEvent;
import de.dorvavan.java.services.event.FWUpdateErrorEvent;
import de.dorvavan.java.services.event.GatewayDiscoveryEvent;
import de.dorvavan.java.services.event.GatewayErrorEvent;
import de.dorvavan.java.services.event.PacketTransferedEvent;
import de.dorvavan.java.services.event.TransferStartEvent;
import de.dorvavan.java.services.listener.DownloadTaskListener;
import de.dorvavan.java.services.listener.FWUpdateServiceListener;
import de.dorvavan.java.services.listener.GatewayDiscoveryListener;
import de.dorvavan.java.util.NetworkUtil;
import de.dorvavan.java.util.Util;
import de.dorvavan.message.Gateway;
import de.dorvavan.model.FirmwareUpdateInfo;
import de.dorvavan.model.RFFirmwareUpdateInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.GatewayStandIn;
import standin.UpdateServerStandIn;

/**
 * The firmware jobs of the General and Advanced tabs and of the recovery mode, end to end against
 * the update server and gateway stand-ins, through the service calls their dialogs make.
 */
public class FirmwareUpdateJobsTest implements GatewayDiscoveryListener {

	/**
	 * Temporary folder for the whole class; it also becomes java.io.tmpdir, so downloads land in
	 * it.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static final File FIRMWARE = new File("stubs/updates/download/firmware/aiogateway");
	private static final FirmwareCheckService check = FirmwareCheckServiceFactory.getService();
	private static UpdateServerStandIn server;
	private static GatewayDiscoveryService service;
	private static String tmpdir;

	/**
	 * Every found or update answer, read by await().
	 */
	private final BlockingQueue<Gateway> gateways = new LinkedBlockingQueue<>();
	private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
	/**
	 * Only counted, since packet events come too often to list.
	 */
	private final AtomicInteger packets = new AtomicInteger();
	/**
	 * Gateways started by login(), stopped after each test.
	 */
	private final List<GatewayStandIn> played = new ArrayList<>();

	/** Records each event but the packets, which it counts. */
	private final FWUpdateServiceListener recorder = (FWUpdateServiceListener) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] {FWUpdateServiceListener.class}, (proxy, method, args) -> {
				// Each listener method gets its event as the only argument. Transfer starts are
				// recorded with their packet count, plus " rf" for an RF flash; errors with their
				// reason; packets only counted; every other call by method name.
				if (args[0] instanceof TransferStartEvent)
					events.add("start " + ((TransferStartEvent) args[0]).getNumberOfPackets() + (((TransferStartEvent) args[0]).flashRF ? " rf" : ""));
				else if (args[0] instanceof FWUpdateErrorEvent)
					events.add("error " + ((FWUpdateErrorEvent) args[0]).getErrorReason());
				else if (args[0] instanceof PacketTransferedEvent)
					packets.incrementAndGet();
				else
					events.add(method.getName());
				// All listener methods return void, so null is returned.
				return null;
			});

	@BeforeClass
	public static void start() throws Exception {
		// setProperty returns the old value, which stop() puts back.
		tmpdir = System.setProperty("java.io.tmpdir", folder.getRoot().getPath());
		server = new UpdateServerStandIn("127.0.0.2", 80, new File("stubs/updates"));
		CompletableFuture<Object> listed = new CompletableFuture<>();
		// Completes on the first update-list callback, so the lookups below see a loaded list.
		check.startUpdateServiceDaemon(listed::complete);
		listed.get(10, TimeUnit.SECONDS);
		service = GatewayDiscoveryServiceFactory.getService();
		// Discovery runs once for the class, and each test adds this listener in login() and
		// removes it in stopGateways().
		service.startService();
	}

	@AfterClass
	public static void stop() {
		service.stopService();
		server.stop();
		System.setProperty("java.io.tmpdir", tmpdir);
	}

	@After
	public void stopGateways() {
		service.removeListener(this);
		played.forEach(GatewayStandIn::stop);
	}

	@Test
	public void checksAndUpdatesAGatewayAndItsRFChip() throws Exception {
		// VER 1.9.0 makes the gateway report a version older than the latest, 2.9.0.
		Gateway gateway = login("127.0.0.30", Map.of("VER", "1.9.0"));
		// the General tab: current against latest version, of the gateway and of its RF chip
		String latest = check.getLatestVersion(gateway, gateway.getHwv(), gateway.getSWV());
		assertEquals(List.of("1.9.0", "2.9.0", "0001", "0002"),
				List.of(gateway.getFWVersion(), latest, gateway.getRFF(), check.getRFLatestVersion(gateway, gateway.getRFV())));
		// 1.9.0 against 2.9.0 counts as a major update.
		assertTrue(Util.isMajorUpdate(Util.formatRevision(latest), gateway.getFWVersion()));

		// FirmwareUpdateExDlg: download with MD5 check, jump, FWU and RFU packets, RF CRC check
		File[] files = download(check.getFirmwareUpdateInfo(gateway, gateway.getHwv(), gateway.getSWV()),
				check.getRFFirmwareUpdateInfo(gateway, gateway.getRFV()));
		// Given the downloaded firmware file, the service flashes the gateway, then the RF chip,
		// and shuts down.
		new FirmwareUpdateServiceUDPNewImpl().startService(files[0], gateway, recorder);
		expect("start 32", "onTransferEnd", "start 7 rf", "onTransferEnd", "onServiceShutdown");
		// The packet events are one fewer than each transfer's start count: 31 for 32 and 6 for 7.
		assertEquals(31 + 6, packets.get());

		// Asks the gateway again and waits for the answer showing 2.9.0 and the new RF version.
		service.sendGetMessage(gateway);
		assertEquals("0002", await(gateway, g -> g.getFWVersion().equals("2.9.0")).getRFF());
	}

	@Test
	public void updatesAV1GatewayByTftp() throws Exception {
		// Empty HWV, SWV and RFV make the gateway count as a V1 revision, which is updated through
		// TFTP.
		Gateway gateway = login("127.0.0.31", Map.of("HWV", "", "SWV", "", "RFV", "", "VER", "1.0.0"));
		assertEquals(Gateway.GatewayRevision.V1, gateway.getGatewayRevision());
		File[] files = download(check.getFirmwareUpdateInfo(gateway, gateway.getHwv(), gateway.getSWV()), null);

		FirmwareUpdateServiceTFTPImpl tftp = new FirmwareUpdateServiceTFTPImpl();
		tftp.addFWUpdateServiceListener(recorder);
		// startService returns the TFTP port, which goes into the UPD setting and the REC packet.
		int port = tftp.startService(files[0].getParentFile(), null);
		// UPD gives the gateway the TFTP server address and port, separated by "/".
		service.setGatewaySettings(gateway.getIncomeSocket(), gateway.getMacAddress(), service.getAdminPassword(),
				"UPD:" + NetworkUtil.getTFTPServerAddress(gateway.getIpAddress()) + "/" + port + "\n");
		try (DatagramSocket socket = new DatagramSocket()) {
			// "REC:" followed by the port as two bytes, high byte first: port 1025 becomes 4, 1.
			byte[] rec = {'R', 'E', 'C', ':', (byte) (port >>> 8), (byte) port};
			// Sent to the broadcast address set for these tests, on UDP port 1901.
			socket.send(new DatagramPacket(rec, rec.length, InetAddress.getByName(System.getProperty("broadcast.address")), 1901));
		}
		// A V1 update gives one transfer of 2 packets, with no RF step.
		expect("onServiceStartup", "start 2", "onTransferEnd", "onServiceShutdown");
		service.sendGetMessage(gateway);
		// After the TFTP transfer the gateway reports 1.9.0.
		await(gateway, g -> g.getFWVersion().equals("1.9.0"));
	}

	/** LocalFirmwareUpdateDlg with an .mfb file, which holds a firmware for each kind of gateway. */
	@Test
	public void flashesTheFirmwareForItsGatewayFromALocalMfbFile() throws Exception {
		Gateway gateway = login("127.0.0.32", Map.of());
		// The .mfb is a zip with one firmware entry per gateway kind, named aio_<kind>.hex.
		File mfb = folder.newFile("local.mfb");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(mfb))) {
			zip.putNextEntry(new ZipEntry("aio_F8.hex"));
			zip.write(Files.readAllBytes(new File(FIRMWARE, "gw_f8_1.9.0.hex").toPath()));
			zip.putNextEntry(new ZipEntry("aio_F3F3.hex"));
			zip.write(Files.readAllBytes(new File(FIRMWARE, "gw_f3f3_2.9.0.hex").toPath()));
		}
		new FirmwareUpdateServiceUDPNewImpl().startService(mfb, gateway, recorder);
		// The same event sequence as flashing gw_f3f3_2.9.0.hex directly.
		expect("start 32", "onTransferEnd", "start 7 rf", "onTransferEnd", "onServiceShutdown");
		service.sendGetMessage(gateway);
		assertEquals("0002", await(gateway, g -> g.getFWVersion().equals("2.9.0")).getRFF());
	}

	/** RecoveryDlg: a gateway in its bootloader takes a local .hex, then comes back and flashes its RF chip. */
	@Test
	public void recoversAGatewayInItsBootloader() throws Exception {
		// bootloader() puts the freshly logged-in gateway into its bootloader before the local
		// .hex is flashed.
		Gateway gateway = bootloader(login("127.0.0.33", Map.of()));
		new FirmwareUpdateServiceUDPNewImpl().startService(new File(FIRMWARE, "gw_f3f3_2.9.0.hex"), gateway, recorder);
		expect("start 32", "onTransferEnd", "start 7 rf", "onTransferEnd", "onServiceShutdown");
		// Asks again without naming a gateway and waits for this gateway's new version.
		service.sendGetMessage();
		assertEquals("0002", await(gateway, g -> g.getFWVersion().equals("2.9.0")).getRFF());
	}

	/** The hidden recovery mode: FirmwareUpdateExRecoveryDlg, RecoveryFlashStep1Dlg and Step2Dlg. */
	@Test
	public void recoveryModeFlashesTheDownloadedFirmwareAndTheRFChip() throws Exception {
		Gateway gateway = bootloader(login("127.0.0.34", Map.of()));
		// RecoveryTab, with F3 chosen in GatewayVersionSelectDlg
		File[] files = download(check.getFirmwareUpdateInfo(gateway, gateway.getHwv(), "f3"), check.getRFFirmwareUpdateInfo(gateway, "0101"));
		FirmwareUpdateServiceUDPImpl fw = new FirmwareUpdateServiceUDPImpl();
		fw.addFWUpdateServiceListener(recorder);
		// Given the temp folder the download went into; startPushing then starts the transfer.
		fw.startService(new File(System.getProperty("java.io.tmpdir")), gateway);
		fw.startPushing();
		// This path reports 37 packets for the firmware transfer.
		expect("start 37", "onTransferEnd");
		// The RF flash uses the "RFU" command, and its file name has to be set before
		// startService.
		FirmwareUpdateServiceUDPCMDImpl rf = new FirmwareUpdateServiceUDPCMDImpl("RFU");
		rf.addFWUpdateServiceListener(recorder);
		rf.setFWFileName(files[1].getName());
		rf.startService(files[1].getParentFile(), gateway);
		rf.startPushing();
		expect("start 7", "onTransferEnd");
		service.sendGetMessage();
		assertEquals("0002", await(gateway, g -> g.getFWVersion().equals("2.9.0")).getRFF());
	}

	/**
	 * FlashAmberDlg. The tool and the gateway both take UDP 1903, so the gateway stand-in runs in
	 * a network namespace of its own, joined to this one by a veth pair.
	 */
	@Test
	public void flashesTheAmberModuleOfAGatewayInItsOwnNetworkNamespace() throws Exception {
		// Removes a namespace left from an earlier run; its result is ignored.
		ip("netns", "del", "gct-amber");
		// Skips the test where ip netns add fails, for lack of permission.
		Assume.assumeTrue("ip netns is not allowed here, so no gateway can take UDP 1903 beside the tool", ip("netns", "add", "gct-amber"));
		Process standIn = null;
		try {
			// A veth pair: one end stays here, the other moves into the namespace, and both get an
			// address on the same subnet and are brought up.
			assertTrue(ip("link", "add", "gct-amb0", "type", "veth", "peer", "name", "gct-amb1", "netns", "gct-amber")
					&& ip("addr", "add", "198.51.100.1/24", "dev", "gct-amb0") && ip("link", "set", "gct-amb0", "up")
					&& ip("-n", "gct-amber", "addr", "add", "198.51.100.2/24", "dev", "gct-amb1")
					&& ip("-n", "gct-amber", "link", "set", "gct-amb1", "up"));
			// Starts a second JVM inside the namespace, with the same class path, running
			// GatewayAmberStandIn. Its stderr is merged so any startup error shows up as the first
			// line.
			standIn = new ProcessBuilder("ip", "netns", "exec", "gct-amber", System.getProperty("java.home") + "/bin/java", "-cp",
					System.getProperty("java.class.path"), "standin.GatewayAmberStandIn", "198.51.100.2").redirectErrorStream(true).start();
			// The first output line has to announce the gateway, otherwise it becomes the
			// assertion message.
			String started = new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine();
			assertTrue(started, started.startsWith("V2S gateway stand-in"));

			File hex = folder.newFile("amber.hex");
			// Three data records and an end-of-file record.
			Files.write(hex.toPath(), List.of(":080000000102030405060708D4", ":08000800090A0B0C0D0E0F108C", ":02001000AA55EF", ":00000001FF"));
			Gateway gateway = new Gateway();
			gateway.setIpAddress("198.51.100.2");
			FirmwareUpdateServiceAmbImpl amber = new FirmwareUpdateServiceAmbImpl();
			amber.addFWUpdateServiceListener(recorder);
			amber.setFWFileName(hex.getPath());
			amber.startService(hex.getParentFile(), gateway);
			// Three "start 3" events before the transfer end, and three packets counted.
			expect("onServiceStartup", "start 3", "start 3", "start 3", "onTransferEnd");
			assertEquals(3, packets.get());
		} finally {
			// The process is killed and waited for before the namespace is deleted.
			if (standIn != null)
				standIn.destroyForcibly().waitFor();
			ip("netns", "del", "gct-amber");
		}
	}

	private static boolean ip(String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of("ip"));
		command.addAll(List.of(args));
		// True only when ip exits with 0.
		return new ProcessBuilder(command).redirectErrorStream(true).start().waitFor() == 0;
	}

	/** Plays a gateway and logs in to it with the admin password, as the Setup button does. */
	private Gateway login(String address, Map<String, String> settings) throws Exception {
		// Port 80; the MAC is then read from the gateway's own settings.
		GatewayStandIn standIn = new GatewayStandIn(address, 80);
		played.add(standIn);
		standIn.settings.putAll(settings);
		service.addListener(this);
		service.discoveryGateways();
		// Accepts any answer from this MAC, found or update.
		Gateway found = await(standIn.settings.get("MAC"), g -> true);
		service.getSecureGatewayData(found.getIncomeSocket(), found.getMacAddress(), "admin");
		// Waits for the answer carrying the admin password, which shows the secure login
		// succeeded.
		return await(found, g -> "admin".equals(g.getAdminPassword()));
	}

	/** Sends the gateway to its bootloader, as a firmware update's jump does, and finds it there. */
	private Gateway bootloader(Gateway gateway) throws Exception {
		// A UPD setting makes the gateway jump into its bootloader.
		service.setGatewaySettings(gateway.getIncomeSocket(), gateway.getMacAddress(), "admin", "UPD:127.0.0.1/80\n");
		service.sendGetMessage();
		// In the bootloader the gateway reports state BL and hardware "f3".
		Gateway found = await(gateway, g -> g.getGatewayState() == Gateway.GatewayState.BL);
		assertEquals("f3", found.getHwv());
		return found;
	}

	/** Downloads as the update dialogs do, and checks the MD5 of each file as they do. */
	private File[] download(FirmwareUpdateInfo fw, RFFirmwareUpdateInfo rf) throws Exception {
		CompletableFuture<DownloadFinishedEvent> finished = new CompletableFuture<>();
		// run() works on this thread, so the future is done when it returns. It holds the finish
		// event, or null after onError.
		new DownloadTaskEx(fw.getDownloadUrl(), rf == null ? null : rf.getDownloadUrl(), (DownloadTaskListener) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] {DownloadTaskListener.class}, (proxy, method, args) -> {
					if (method.getName().equals("onFinishedDownload") || method.getName().equals("onError"))
						finished.complete(args[0] instanceof DownloadFinishedEvent ? (DownloadFinishedEvent) args[0] : null);
					return null;
				})).run();
		File[] files = {finished.get().getFwFile(), finished.get().getRfFile()};
		assertEquals(fw.getMd5Value(), Util.getMD5(files[0].getPath()));
		// The RF file's MD5 is checked only when an RF update was asked for.
		assertTrue(rf == null || rf.getMd5Value().equals(Util.getMD5(files[1].getPath())));
		return files;
	}

	private void expect(String... expected) throws InterruptedException {
		List<String> got = new ArrayList<>();
		// Stops once as many events as expected are in, or after a 20-second wait. A timeout adds
		// null, so the comparison fails and shows what arrived.
		for (String event = ""; got.size() < expected.length && event != null;)
			got.add(event = events.poll(20, TimeUnit.SECONDS));
		assertEquals(List.of(expected), got);
		// Clears the answers from before the flash, so await sees only fresh ones.
		gateways.clear(); // answers from before the flash
	}

	private Gateway await(Gateway gateway, Predicate<Gateway> wanted) throws InterruptedException {
		return await(gateway.getMacAddress(), wanted);
	}

	private Gateway await(String mac, Predicate<Gateway> wanted) throws InterruptedException {
		// Each poll waits up to 15 seconds, and answers that do not match are dropped. The first
		// poll that times out ends the wait with an error.
		for (Gateway gateway; (gateway = gateways.poll(15, TimeUnit.SECONDS)) != null;) {
			if (gateway.getMacAddress().equalsIgnoreCase(mac) && wanted.test(gateway))
				return gateway;
		}
		throw new AssertionError("no such answer from " + mac);
	}

	public void onGatewayFound(GatewayDiscoveryEvent event) {
		// Found and update answers go into the same queue.
		gateways.add(event.getGateway());
	}

	public void onGatewayUpdate(GatewayDiscoveryEvent event) {
		gateways.add(event.getGateway());
	}

	public void onError(GatewayErrorEvent event) {
	}

	public void onAuthError(AuthErrorEvent event) {
	}
}
