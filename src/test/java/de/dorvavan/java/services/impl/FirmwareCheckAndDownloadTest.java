/*
 * Checks FirmwareCheckService lookups and DownloadTaskEx downloads against an UpdateServerStandIn
 * serving the stubs/updates tree on port 80. The update list has to be loaded once, in start(),
 * before any lookup. Downloads run on the test thread, and Recorder turns every listener call into
 * a string so the event order can be compared whole.
 */
package de.dorvavan.java.services.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.dorvavan.java.services.FirmwareCheckService;
import de.dorvavan.java.services.FirmwareCheckServiceFactory;
import de.dorvavan.java.services.event.DownloadErrorEvent;
import de.dorvavan.java.services.event.DownloadEvent;
import de.dorvavan.java.services.event.DownloadFinishedEvent;
import de.dorvavan.java.services.event.StartDownloadEvent;
import de.dorvavan.java.services.listener.DownloadTaskListener;
import de.dorvavan.java.util.Util;
import de.dorvavan.message.Gateway;
import de.dorvavan.model.FirmwareUpdateInfo;
import de.dorvavan.model.RFFirmwareUpdateInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.UpdateServerStandIn;

public class FirmwareCheckAndDownloadTest {

	/**
	 * Files on disk behind the firmware download URLs, used to check MD5 and size.
	 */
	private static final File FIRMWARE = new File("stubs/updates/download/firmware/aiogateway");
	private static UpdateServerStandIn server;
	/**
	 * Shared by both tests; its update list is loaded once in start().
	 */
	private static FirmwareCheckService service = FirmwareCheckServiceFactory.getService();
	/**
	 * An empty Gateway is enough for the lookups below.
	 */
	private static Gateway gateway = new Gateway();

	@BeforeClass
	public static void start() throws Exception {
		server = new UpdateServerStandIn("127.0.0.2", 80, new File("stubs/updates"));
		CountDownLatch listed = new CountDownLatch(1);
		// The latch opens once the daemon reports, so no test runs against an unloaded update
		// list.
		service.startUpdateServiceDaemon(event -> listed.countDown());
		assertTrue(listed.await(10, TimeUnit.SECONDS));
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	@Test
	public void knowsTheLatestFirmwareOfEachGateway() {
		// Hardware "F3" is matched like "f3", and both give 2.9.0.
		assertEquals("2.9.0", service.getLatestVersion(gateway, "F3", "f3"));
		FirmwareUpdateInfo info = service.getFirmwareUpdateInfo(gateway, "f3", "f3");
		File file = new File(FIRMWARE, "gw_f3f3_2.9.0.hex");
		assertEquals("http://updates.example/download/firmware/aiogateway/gw_f3f3_2.9.0.hex", info.getDownloadUrl());
		// The MD5 and size in the update info match the file the server holds.
		assertEquals(Util.getMD5(file.getPath()), info.getMd5Value());
		assertEquals(file.length(), (long) Integer.valueOf(info.getFileSize()));
		// A gateway kind with no software version still has a latest version, 1.9.0.
		assertEquals("1.9.0", service.getLatestVersion(gateway, "f8", null));
		assertEquals("0002", service.getRFLatestVersion(gateway, "0101"));

		// Unknown combinations give "n.a.", and an unknown RF version gives null info.
		assertEquals("n.a.", service.getLatestVersion(gateway, "f3", "f0"));
		assertEquals("n.a.", service.getFirmwareUpdateInfo(gateway, "f1", null).getVersion());
		assertEquals("n.a.", service.getRFLatestVersion(gateway, null));
		assertNull(service.getRFFirmwareUpdateInfo(gateway, "0202"));
	}

	@Test
	public void downloadsTheFirmwareAndTheRFFirmware() throws Exception {
		FirmwareUpdateInfo fw = service.getFirmwareUpdateInfo(gateway, "f3", "f3");
		RFFirmwareUpdateInfo rf = service.getRFFirmwareUpdateInfo(gateway, "0101");
		Recorder recorder = new Recorder();
		// run() works on this thread, so every event is recorded before the assertions.
		new DownloadTaskEx(fw.getDownloadUrl(), rf.getDownloadUrl(), recorder).run();
		// The firmware start, then the RF start, then exactly one progress call at or past 10240
		// bytes, then the finish.
		assertEquals(List.of("Downloading firmware " + fw.getFileSize(), "Downloading RF firmware " + rf.getFileSize(),
				"10 KB", "finished"), recorder.events);
		// The firmware is saved as aio.hex, and both saved files match their MD5 values.
		assertEquals("aio.hex", recorder.fwFile.getName());
		assertEquals(fw.getMd5Value(), Util.getMD5(recorder.fwFile.getPath()));
		assertEquals(rf.getMd5Value(), Util.getMD5(recorder.rfFile.getPath()));

		recorder = new Recorder();
		// A missing file yields only an HTTP_ERROR, with no start event.
		new DownloadTaskEx(fw.getDownloadUrl() + ".missing", null, recorder).run();
		assertEquals(List.of("error HTTP_ERROR"), recorder.events);
	}

	private static class Recorder implements DownloadTaskListener {
		final List<String> events = new ArrayList<>();
		File fwFile;
		File rfFile;

		public void onStartDownload(StartDownloadEvent event) {
			events.add(event.getMessage() + " " + event.getContentLength());
		}

		/**
		 * Only calls reporting at least 10240 bytes are recorded, so smaller progress steps leave
		 * no trace.
		 */
		public void onTenKBDownloaded(DownloadEvent event) {
			if (event.getSizeDownloaded() >= 10240)
				events.add("10 KB");
		}

		public void onFinishedDownload(DownloadFinishedEvent event) {
			fwFile = event.getFwFile();
			rfFile = event.getRfFile();
			events.add("finished");
		}

		public void onError(DownloadErrorEvent event) {
			events.add("error " + event.getErrorReason());
		}
	}
}
