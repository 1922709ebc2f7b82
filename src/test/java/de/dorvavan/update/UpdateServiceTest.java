package de.dorvavan.update;

import static org.junit.Assert.assertEquals;

import de.dorvavan.java.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import standin.UpdateServerStandIn;

public class UpdateServiceTest {

	private final UpdateServerStandIn server;

	public UpdateServiceTest() throws Exception {
		server = new UpdateServerStandIn("127.0.0.2", 80, new File("stubs/updates"));
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void findsAndDownloadsANewerTool() throws Exception {
		List<String> events = new ArrayList<>();
		UpdateService.UpdateServiceListener listener = new UpdateService.UpdateServiceListener() {
			public void onUpdateFound(String remoteVersion) {
				events.add("found " + remoteVersion);
			}

			public void onStartDownload() {
				events.add("start");
			}

			public void onDownloadProgress(int progress) {
			}

			public void onFinishDownload() {
				events.add("finished");
			}

			public void onError(String reason) {
				events.add("error " + reason);
			}
		};
		// Of the two checks, exactly one reports a found update, with remote version 9.0.0, and
		// neither reports an error.
		UpdateService.getService().startCheckUpdateTask("9.0.0", Runnable::run, listener);
		UpdateService.getService().startCheckUpdateTask("2.1.0", Runnable::run, listener);
		File file = File.createTempFile("tool", ".jar");
		file.deleteOnExit();
		UpdateService.getService().startDownloadUpdateTask(file, Runnable::run, listener);
		// Progress calls are not recorded, so only start and finished follow the found event.
		assertEquals(List.of("found 9.0.0", "start", "finished"), events);
		// The downloaded file must match the served file byte for byte, compared by MD5.
		assertEquals(Util.getMD5("stubs/updates/download/tool/aiogateway/aioGatewayConfigTool.jar"), Util.getMD5(file.getPath()));
	}

	@Test(expected = IOException.class)
	public void refusesAFileWithoutAnMd5ToCheck() throws Exception {
		File file = File.createTempFile("tool", ".jar");
		file.deleteOnExit();
		// An empty MD5 string leaves nothing to check the download against, and IOException is
		// expected.
		UpdateService.getService().downloadUpdateFile(file, "http://127.0.0.2/download/tool/aiogateway/aioGatewayConfigTool.jar", "", null);
	}
}
