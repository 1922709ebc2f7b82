/*
 * Serves one firmware file over TFTP to the gateway. startService binds a free UDP port and runs
 * run on a daemon thread, which waits for the first read request, opens a fresh socket connected
 * to the requester and sends the file block by block, waiting for each acknowledgement and
 * retrying. Progress and errors go to the single listener. A completed transfer calls shutDown,
 * which notifies the listener at most once.
 */
package de.dorvavan.java.services.impl;

import de.dorvavan.java.services.FirmwareUpdateService;
import de.dorvavan.java.services.event.FWUpdateErrorEvent;
import de.dorvavan.java.services.event.FWUpdateServiceShutdownEvent;
import de.dorvavan.java.services.event.FWUpdateServiceStartEvent;
import de.dorvavan.java.services.event.PacketTransferedEvent;
import de.dorvavan.java.services.event.TransferEndEvent;
import de.dorvavan.java.services.event.TransferStartEvent;
import de.dorvavan.java.services.listener.FWUpdateServiceListener;
import de.dorvavan.java.util.NetworkUtil;
import de.dorvavan.message.Gateway;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A read-only TFTP server (RFC 1350) that a V1 gateway fetches its firmware from: it answers one
 * read request with the firmware file, whatever name is asked for, in 512-byte blocks, and shuts
 * down when the last block is acknowledged.
 */
public class FirmwareUpdateServiceTFTPImpl implements FirmwareUpdateService {

	private static final int RRQ = 1;
	private static final int DATA = 3;
	private static final int ACK = 4;
	private static final int BLOCK_SIZE = 512;
	private static final int TIMEOUT = 2000;
	private static final int RETRY_TIMES = 6;
	private static final String FW_FILE_NAME = "aio.hex";
	private static Log logger = LogFactory.getLog(FirmwareUpdateServiceTFTPImpl.class);
	private DatagramSocket serverSocket;
	private File fwDir;
	private String fwFileName = FW_FILE_NAME;
	private FWUpdateServiceListener listener;
	/**
	 * Makes repeated shutDown calls notify the listener only the first time.
	 */
	private boolean stopped;

	/**
	 * Starts the server on a free UDP port and serves the file set by setFWFileName, or aio.hex
	 * in the directory.
	 * @return the server's port
	 */
	@Override
	public int startService(File directory, Gateway gateway) throws IOException {
		fwDir = directory;
		serverSocket = new DatagramSocket(NetworkUtil.findFreePort());
		Thread th = new Thread(this, "TFTP server");
		th.setDaemon(true);
		th.start();
		if (listener != null)
			listener.onServiceStartup(new FWUpdateServiceStartEvent(this));
		return serverSocket.getLocalPort();
	}

	@Override
	public void run() {
		// Sized for a full data block plus the 4-byte header. Only the low byte of the request's
		// opcode, buffer[1], is checked.
		byte[] buffer = new byte[BLOCK_SIZE + 4];
		DatagramPacket request = new DatagramPacket(buffer, buffer.length);
		try {
			do {
				serverSocket.receive(request);
			} while (request.getLength() < 2 || buffer[1] != RRQ);
		} catch (IOException e) {
			return; // shut down before a request came
		}
		// A relative name set by setFWFileName is resolved against the directory given to
		// startService; an absolute one is used as is.
		File file = new File(fwFileName);
		if (!file.isAbsolute())
			file = new File(fwDir, fwFileName);
		DatagramSocket transferSocket = null;
		try {
			// RFC 1350: the transfer runs on a port of its own
			transferSocket = new DatagramSocket();
			transferSocket.setSoTimeout(TIMEOUT);
			// Connecting makes send go to the requester and makes receive drop datagrams from any
			// other address.
			transferSocket.connect(request.getSocketAddress());
			if (!file.isFile()) {
				// TFTP ERROR packet: opcode 5, error code 1 (file not found), the message and its
				// terminating zero byte.
				byte[] error = "\0\5\0\1File not found\0".getBytes(StandardCharsets.US_ASCII);
				transferSocket.send(new DatagramPacket(error, error.length));
				fireError(FWUpdateErrorEvent.FWUpdateErrorReason.FILE_NOT_FOUND);
				return;
			}
			sendFile(transferSocket, file);
		} catch (IOException e) {
			logger.error("TFTP transfer failed.", e);
			// A timeout here means the retries for one block ran out.
			fireError(e instanceof SocketTimeoutException ? FWUpdateErrorEvent.FWUpdateErrorReason.TIMEOUT
					: FWUpdateErrorEvent.FWUpdateErrorReason.IO_ERROR);
			return;
		} finally {
			if (transferSocket != null)
				transferSocket.close();
		}
		// Reached only after the whole file was acknowledged; the error paths above return without
		// calling shutDown.
		shutDown();
	}

	private void sendFile(DatagramSocket socket, File file) throws IOException {
		RandomAccessFile in = new RandomAccessFile(file, "r");
		try {
			// One more block than there are full blocks, because TFTP ends a transfer with a block
			// shorter than 512 bytes. A 1024-byte file gives 1024/512 + 1 = 3 blocks, the last one
			// empty; a 1000-byte file gives 2.
			int blocks = (int) (in.length() / BLOCK_SIZE) + 1;
			if (listener != null) {
				TransferStartEvent event = new TransferStartEvent(this);
				event.setFileSize(in.length());
				event.setNumberOfPackets(blocks);
				listener.onTransferStart(event);
			}
			byte[] ack = new byte[4];
			DatagramPacket ackPacket = new DatagramPacket(ack, ack.length);
			for (int block = 1; block <= blocks; block++) {
				byte[] data = new byte[BLOCK_SIZE + 4];
				data[1] = DATA;
				// Block numbers are 16-bit big-endian and wrap after 65535; the ack check masks
				// block to 16 bits so it matches.
				data[2] = (byte) (block >> 8);
				data[3] = (byte) block;
				// read returns -1 at end of file, which becomes 0, so the final empty block is
				// just the 4-byte header.
				int length = Math.max(in.read(data, 4, BLOCK_SIZE), 0);
				DatagramPacket dataPacket = new DatagramPacket(data, length + 4);
				for (int retry = 0; ; retry++) {
					socket.send(dataPacket);
					// The deadline is fixed per send, so stray or duplicate acks received in the
					// meantime don't stretch the wait beyond TIMEOUT.
					long deadline = System.currentTimeMillis() + TIMEOUT;
					try {
						do {
							// Recomputed before each receive so the remaining time shrinks. It is
							// kept at least 1 because a timeout of 0 would block forever.
							socket.setSoTimeout((int) Math.max(1, deadline - System.currentTimeMillis()));
							socket.receive(ackPacket);
						} while (!(ackPacket.getLength() >= 4 && ack[1] == ACK && (((ack[2] & 0xFF) << 8) | (ack[3] & 0xFF)) == (block & 0xFFFF)));
						break;
					} catch (SocketTimeoutException e) {
						// retry counts from 0, so a block is sent up to RETRY_TIMES + 1 = 7 times
						// before the timeout is rethrown.
						if (retry >= RETRY_TIMES)
							throw e;
					}
				}
				if (listener != null) {
					PacketTransferedEvent event = new PacketTransferedEvent(this);
					event.setPacketNumber(block);
					listener.onOnePacketTransfered(event);
				}
			}
			if (listener != null)
				listener.onTransferEnd(new TransferEndEvent(this));
		} finally {
			in.close();
		}
	}

	private void fireError(FWUpdateErrorEvent.FWUpdateErrorReason reason) {
		if (listener != null) {
			FWUpdateErrorEvent event = new FWUpdateErrorEvent(this);
			event.setErrorReason(reason);
			listener.onErrorOccurs(event);
		}
	}

	@Override
	public synchronized void shutDown() {
		// Closing the server socket also ends a run still waiting for the first request, through
		// the exception from receive.
		if (serverSocket != null)
			serverSocket.close();
		if (!stopped && listener != null)
			listener.onServiceShutdown(new FWUpdateServiceShutdownEvent(this));
		stopped = true;
	}

	@Override
	public void addFWUpdateServiceListener(FWUpdateServiceListener listener) {
		this.listener = listener;
	}

	@Override
	public int getPort() {
		// Valid only after startService has created the server socket.
		return serverSocket.getLocalPort();
	}

	@Override
	public File getDirectory() {
		return fwDir;
	}

	/** @param fileName a full path, or a name in the service's directory */
	@Override
	public void setFWFileName(String fileName) {
		// Affects a transfer only if it is set before the read request arrives, because run
		// resolves the file at that moment.
		fwFileName = fileName;
	}

	/** The V1 gateway is sent to its bootloader with UPD: and REC: messages, not by this service. */
	@Override
	public void sendJumpMessage() throws IOException {
	}

	/** The gateway fetches the file itself. */
	@Override
	public void startPushing() {
	}
}
