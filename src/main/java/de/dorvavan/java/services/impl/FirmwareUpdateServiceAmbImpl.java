/*
 * Sends firmware to a gateway as UDP datagrams, one per chunk loaded by setFWFileName.
 * startService opens a client socket and a receiving socket on port 1903, announces startup and
 * returns at once. A background thread then puts the gateway into ASL mode over HTTP, sends each
 * chunk to its port 1903 and waits for a reply whose first byte is 0x90. A chunk that is not
 * accepted triggers errorASL and an IO_ERROR event; after the last chunk, resetASL is called and
 * the end is reported. Each return path of the thread closes both sockets.
 */
package de.dorvavan.java.services.impl;

import de.dorvavan.java.services.FirmwareUpdateService;
import de.dorvavan.java.services.GatewayHttpService;
import de.dorvavan.java.services.amber.AmbFWUpdate;
import de.dorvavan.java.services.amber.FilePrinter;
import de.dorvavan.java.services.event.FWUpdateErrorEvent;
import de.dorvavan.java.services.event.FWUpdateServiceShutdownEvent;
import de.dorvavan.java.services.event.FWUpdateServiceStartEvent;
import de.dorvavan.java.services.event.PacketTransferedEvent;
import de.dorvavan.java.services.event.TransferEndEvent;
import de.dorvavan.java.services.event.TransferStartEvent;
import de.dorvavan.java.services.listener.FWUpdateServiceListener;
import de.dorvavan.message.Gateway;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.LinkedList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FirmwareUpdateServiceAmbImpl implements FirmwareUpdateService {

	/**
	 * Firmware chunks from AmbFWUpdate.getBytes. They are left unchanged when loading throws and
	 * stay null if no file was ever loaded; the thread reports that case as IO_ERROR.
	 */
	private LinkedList<byte[]> data;
	private DatagramSocket clientSocket;
	private DatagramSocket serverSocket;
	private FWUpdateServiceListener listener;
	private GatewayHttpService httpService;
	private static Log logger = LogFactory
			.getLog(FirmwareUpdateServiceAmbImpl.class);

	@Override
	public void run() {

	}

	@Override
	public int startService(File directory, final Gateway gateway)
			throws IOException {
		clientSocket = new DatagramSocket();
		serverSocket = new DatagramSocket(1903);
		serverSocket.setSoTimeout(5000);
		httpService = new GatewayHttpServiceImpl();
		// listener is used without a null check here and in the thread, so
		// addFWUpdateServiceListener must be called before startService.
		listener.onServiceStartup(new FWUpdateServiceStartEvent(this));
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (data == null) {
					logger.error("No firmware data loaded.");
					// Inside the anonymous Runnable, this is the Runnable itself, so every event
					// raised by the thread carries it as source rather than the service.
					FWUpdateErrorEvent noDataEvent = new FWUpdateErrorEvent(this);
					noDataEvent.setErrorReason(FWUpdateErrorEvent.FWUpdateErrorReason.IO_ERROR );
					listener.onErrorOccurs(noDataEvent);
					clientSocket.close();
					serverSocket.close();
					return;
				}
				byte[] receiveData = new byte[1024];
				DatagramPacket receivePacket = new DatagramPacket(receiveData,
						receiveData.length);
				httpService.enterASL(gateway
						.getIpAddress());				
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {					
				}
				int totalSize = 0;
				int c = 0;
				for (byte[] cBytes : data) {
					DatagramPacket sendPacket = null;
					try {
						sendPacket = new DatagramPacket(cBytes, cBytes.length,
								InetAddress.getByName(gateway.getIpAddress()),
								1903);
					} catch (UnknownHostException e2) {	
					}
					byte attempt = 0;
					// event for state change and notify user.
					TransferStartEvent startEvent = new TransferStartEvent(this );
					// TransferStartEvent is raised once per chunk, each time with the total chunk
					// count.
					startEvent.setNumberOfPackets(data.size());
					listener.onTransferStart(startEvent);
					while (true) {
						try {
							clientSocket.send(sendPacket);	
							FilePrinter.println();
							for (int i = 0; i < cBytes.length; i++) {
								FilePrinter.printf("%02X ", cBytes[i]);								
							}
							FilePrinter.println();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						try {
							serverSocket.receive(receivePacket);
							FilePrinter.printf("\n%02X ", receiveData[0]);
							//callback for update progress.
							PacketTransferedEvent oneEvent = new PacketTransferedEvent(this);
							// Raised for every reply, accepted or not, and c counts replies, so
							// retries of one chunk produce several packet numbers.
							oneEvent.setPacketNumber(c++);
							listener.onOnePacketTransfered(oneEvent);
						} catch (Exception e) {
							logger.error("Update firmware timeout.");
							FilePrinter.printf("Timeout!");
							FilePrinter.println();
							// Clearing the first byte makes a timed-out attempt fail the 0x90
							// test, even though the buffer still holds the previous reply.
							receiveData[0] = 0;
						}
						attempt++;
						// The limit is checked before the reply byte, so a chunk must be accepted
						// within three attempts. On the fourth, attempt becomes 4 and the update
						// fails even if that reply is 0x90.
						if (attempt > 3) {
							FilePrinter.printf("ASL Error. Restart?");
							httpService.errorASL(gateway
									.getIpAddress());													
							FWUpdateErrorEvent errorEvent = new FWUpdateErrorEvent(this);
							errorEvent.setErrorReason(FWUpdateErrorEvent.FWUpdateErrorReason.IO_ERROR );
							listener.onErrorOccurs(errorEvent);
							clientSocket.close();
							serverSocket.close();
							return;
						}
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
						}										
						if (receiveData[0] == (byte) 0x90)
							break;
					}
					// Counts bytes of accepted chunks only; the total is printed in hex when the
					// loop ends.
					totalSize += cBytes.length;
				}
				httpService
						.resetASL(gateway.getIpAddress());
				FilePrinter.printf("\ntotal size: %X",
						totalSize);
				listener.onTransferEnd(new TransferEndEvent(this));
				clientSocket.close();
				serverSocket.close();
			}
		}).start();
		// Returns before the transfer runs; results arrive only through listener events.
		return 0;
	}

	@Override
	public void shutDown() {
		listener.onServiceShutdown(new FWUpdateServiceShutdownEvent(this));
	}

	@Override
	public void addFWUpdateServiceListener(FWUpdateServiceListener listener) {
		this.listener = listener;
	}

	@Override
	public int getPort() {
		return 0;
	}

	@Override
	public File getDirectory() {
		return null;
	}

	@Override
	public void setFWFileName(String fileName) {
			try {
				data = AmbFWUpdate.getBytes(fileName);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	@Override
	public void sendJumpMessage() throws IOException {

	}

	@Override
	public void startPushing() {

	}

}
