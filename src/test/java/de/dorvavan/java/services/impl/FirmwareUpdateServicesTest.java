package de.dorvavan.java.services.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.dorvavan.java.services.FirmwareUpdateService;
import de.dorvavan.java.services.event.PacketTransferedEvent;
import de.dorvavan.java.services.event.TransferStartEvent;
import de.dorvavan.java.services.listener.FWUpdateServiceListener;
import de.dorvavan.message.Gateway;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.GatewayFirmwareReceiver;

public class FirmwareUpdateServicesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final List<String> events = new CopyOnWriteArrayList<>();
	private final CountDownLatch ended = new CountDownLatch(1);
	private final CountDownLatch shutDown = new CountDownLatch(1);
	private final GatewayFirmwareReceiver receiver = new GatewayFirmwareReceiver();

	/** Records each event by its method name, with the packet count or number it carries. */
	private void listen(FirmwareUpdateService service) {
		service.addFWUpdateServiceListener((FWUpdateServiceListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {FWUpdateServiceListener.class}, (proxy, method, args) -> {
					Object event = args[0];
					events.add(method.getName() + (event instanceof TransferStartEvent ? " " + ((TransferStartEvent) event).getNumberOfPackets()
							: event instanceof PacketTransferedEvent ? " " + ((PacketTransferedEvent) event).getPacketNumber() : ""));
					if (method.getName().equals("onTransferEnd"))
						ended.countDown();
					if (method.getName().equals("onServiceShutdown"))
						shutDown.countDown();
					return null;
				}));
	}

	private byte[] firmware(int size) throws Exception {
		byte[] content = new byte[size];
		for (int i = 0; i < size; i++)
			content[i] = (byte) ('0' + i % 10);
		Files.write(new File(folder.getRoot(), "aio.hex").toPath(), content);
		return content;
	}

	@Test
	public void servesTheFirmwareToAV1GatewayByTftp() throws Exception {
		byte[] content = firmware(1100);
		FirmwareUpdateServiceTFTPImpl service = new FirmwareUpdateServiceTFTPImpl();
		listen(service);
		int port = service.startService(folder.getRoot(), null);
		assertArrayEquals(content, receiver.fetch(InetAddress.getLoopbackAddress(), port));
		assertTrue(shutDown.await(5, TimeUnit.SECONDS));
		assertEquals(List.of("onServiceStartup", "onTransferStart 3", "onOnePacketTransfered 1", "onOnePacketTransfered 2",
				"onOnePacketTransfered 3", "onTransferEnd", "onServiceShutdown"), events);
	}

	@Test
	public void pushesTheFirmwareWithItsLastPartialPacket() throws Exception {
		byte[] content = firmware(2 * 262 + 100);
		try (DatagramSocket gatewaySocket = new DatagramSocket(1901, InetAddress.getLoopbackAddress());
				DatagramSocket incomeSocket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try {
					while (true) {
						DatagramPacket packet = new DatagramPacket(new byte[512], 512);
						gatewaySocket.receive(packet);
						receiver.handle(gatewaySocket, packet);
					}
				} catch (Exception e) {
					// the socket is closed
				}
			}).start();
			Gateway gateway = new Gateway();
			gateway.setMacAddress("00-50-C2-AA-BB-CC");
			gateway.setIpAddress("127.0.0.1");
			gateway.setHwv("f3");
			gateway.setIncomeSocket(incomeSocket);
			FirmwareUpdateServiceUDPImpl service = new FirmwareUpdateServiceUDPImpl();
			listen(service);
			service.startService(folder.getRoot(), gateway);
			service.startPushing();
			assertTrue(ended.await(10, TimeUnit.SECONDS));
			service.shutDown();
		}
		assertEquals(List.of("onTransferStart 4", "onOnePacketTransfered 0", "onOnePacketTransfered 1", "onOnePacketTransfered 2",
				"onTransferEnd", "onServiceShutdown"), events);
		assertArrayEquals(Arrays.copyOf(content, 3 * 262), receiver.firmware);
	}
}
