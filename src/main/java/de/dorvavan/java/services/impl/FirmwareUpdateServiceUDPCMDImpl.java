/*
 * Pushes a firmware file to a gateway over UDP port 1901, one packet at a time, each waiting for
 * its acknowledgement. startService records the gateway, picks unicast when a local address in the
 * gateway's subnet is found and broadcast otherwise, and binds the transfer socket.
 * sendJumpMessage sends a text request naming this host. startPushing splits the file into
 * packets, sends the first and starts RecvThread, which advances lastPacket on matching
 * acknowledgements and resends otherwise. Repeated misses make unicast fall back to broadcast from
 * packet zero, while broadcast gives up with TIMEOUT. startService must run first, since the other
 * calls use the gateway, socket and addresses it sets.
 */
package de.dorvavan.java.services.impl;

import de.dorvavan.java.services.FirmwareUpdateService;
import de.dorvavan.java.services.event.FWUpdateErrorEvent;
import de.dorvavan.java.services.event.FWUpdateServiceShutdownEvent;
import de.dorvavan.java.services.event.PacketTransferedEvent;
import de.dorvavan.java.services.event.TransferEndEvent;
import de.dorvavan.java.services.event.TransferStartEvent;
import de.dorvavan.java.services.listener.FWUpdateServiceListener;
import de.dorvavan.java.util.NetworkUtil;
import de.dorvavan.java.util.Util;
import de.dorvavan.message.Gateway;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FirmwareUpdateServiceUDPCMDImpl implements FirmwareUpdateService {

	/**
	 * Receive timeout in ms for udpSocket; each expiry is handled as a retry.
	 */
	private final static int TIMEOUT = 2000;
	private final static int JUMP_MESSAGE_TIMEOUT = 2000;
	/**
	 * An acknowledgement whose id bytes read as this signed short ends the transfer.
	 */
	private final static int LAST_PACKET_ID =-1;
	/**
	 * retryCounter must exceed this before unicast falls back to broadcast or broadcast reports
	 * TIMEOUT.
	 */
	private static final int RETRY_TIMES = 6;
	/**
	 * Resolved once when the class loads and compared as a string with destIpAddress to tell
	 * broadcast mode from unicast.
	 */
	private static final String BROADCAST_ADDRESS = NetworkUtil.getBroadcastAddress();
	private static final String FW_FILE_NAME = "aio.hex";
	private DatagramSocket jumpMsgSocket;
	private String fwFileName = FW_FILE_NAME;
	private Thread currentRecvThread;
	private int jumpMessageRetryCounter = 0;
	private int retryCounter = 0;
	private long fileSize;
	private InetAddress localIpAddress;
	private InetAddress destIpAddress;
	private String strMacAddress;
	private DatagramSocket udpSocket;
	private File fwDir;
	private FWUpdateServiceListener listener;
	/**
	 * Prepared datagrams in send order: data packets, then the closing packet; rebuilt by each
	 * loadFromFile.
	 */
	private ArrayList<byte[]> packets = new ArrayList<byte[]>();
	private static Log logger = LogFactory.getLog(FirmwareUpdateServiceUDPCMDImpl.class);
	/**
	 * Index of the packet awaiting acknowledgement. It is shared by sendNextPacket and RecvThread,
	 * and reset to 0 on fallback to broadcast.
	 */
	private AtomicInteger lastPacket = new AtomicInteger(0);
	private Gateway currentGateway;
	/**
	 * Only the first three bytes are copied into each data packet, so a headKey must give at least
	 * three bytes or createPacket throws.
	 */
	private byte[] packetHeader="FWU".getBytes();
	
	/**
	 * A null headKey keeps the default header.
	 */
	public FirmwareUpdateServiceUDPCMDImpl(String headKey){
		if (headKey!=null) {
			packetHeader=headKey.getBytes();
		}
	}
	
	/**
	 * Each data packet holds 262 file bytes after the 10-byte header in a 272-byte array. For
	 * example, a 600-byte file yields packets with 262, 262 and 76 data bytes; the last is still
	 * sent as a full 272-byte array padded with zeros, followed by the 10-byte closing packet.
	 */
	private void loadFromFile(byte[] macAddr) throws FileNotFoundException, IOException{
		packets.clear();
		File file = new File(fwDir, fwFileName);
		BufferedInputStream fis = new BufferedInputStream(new FileInputStream(file));
		byte[] buffer = new byte[1];
		fileSize = file.length();
		byte[] b = createPacket(macAddr);
		int bytesRead = 0;
		try {
			for (long i=0; i<fileSize; i++) {
				fis.read(buffer);
				b[10 + bytesRead++] = buffer[0];
				if (bytesRead == 262) {				
					packets.add(b);
					b = createPacket(macAddr);
					bytesRead = 0;				
				}
			}
			if (bytesRead > 0) {
				packets.add(b);
			}
		} finally {
			fis.close();
		}
		// Closing packet: a fixed three-byte tag, separator 0x3A and the six MAC bytes, with no
		// data.
		b = new byte[10];
		b[0] = 0x52;
		b[1] = 0x53;
		b[2] = 0x54;
		b[3] = 0x3A;
		b[4] = macAddr[0];
		b[5] = macAddr[1];
		b[6] = macAddr[2];
		b[7] = macAddr[3];
		b[8] = macAddr[4];
		b[9] = macAddr[5];
		packets.add(b);
	}
	
	/**
	 * Header layout: three header bytes, separator 0x3A, then the six MAC bytes at indexes 4 to 9;
	 * data starts at index 10.
	 */
	private byte[] createPacket(byte[] macAddr){
		byte[] b = new byte[272];
		b[0] = packetHeader[0];
		b[1] = packetHeader[1];
		b[2] = packetHeader[2];
		b[3] = 0x3A;
		b[4] = macAddr[0];
		b[5] = macAddr[1];
		b[6] = macAddr[2];
		b[7] = macAddr[3];
		b[8] = macAddr[4];
		b[9] = macAddr[5];		
		return b;
	}

	@Override
	public void run() {
	}
	
	/**
	 * Parses the gateway's reported MAC string into six bytes and starts the transfer with it.
	 */
	public void startPushing(){
		if (currentGateway.getHwv().equalsIgnoreCase("f3")) {
			String mac = currentGateway.getMacAddress();
			if (mac.startsWith("00-50")) {
				mac = mac.replace("00-50", "40-66");
				startSending(parserMacAddress(currentGateway.getMacAddress()));
			}else{
				startSending(parserMacAddress(currentGateway.getMacAddress()));
			}
		}else{
			startSending(parserMacAddress(currentGateway.getMacAddress()));
		}		
	}
	
	/**
	 * If loadFromFile fails, nothing is sent and no thread starts; the failure reaches the
	 * listener as FILE_NOT_FOUND or IO_ERROR only when one is registered.
	 */
	private void startSending(byte[] mac){
		try {
			loadFromFile(mac);
			sendNextPacket();
			currentRecvThread = new Thread(new RecvThread());
			currentRecvThread.start();
		} catch (FileNotFoundException e) {
			if (listener != null){
				FWUpdateErrorEvent errEvent = new FWUpdateErrorEvent(this);
				errEvent.setErrorReason(FWUpdateErrorEvent.FWUpdateErrorReason.FILE_NOT_FOUND);
				listener.onErrorOccurs(errEvent);
			}
		} catch (IOException e) {
			if (listener != null){
				FWUpdateErrorEvent errEvent = new FWUpdateErrorEvent(this);
				errEvent.setErrorReason(FWUpdateErrorEvent.FWUpdateErrorReason.IO_ERROR);
				listener.onErrorOccurs(errEvent);
			}
		}
	}
	
	/**
	 * Sends packets[lastPacket] to destIpAddress port 1901; once lastPacket passes the last index
	 * it sends nothing. The start event needs both counters at zero, and a fallback resets
	 * lastPacket before clearing retryCounter, so it fires only for the first send.
	 */
	private void sendNextPacket(){	
		if (lastPacket.get() == 0 && retryCounter == 0) {
			if(listener != null ){
				//onTransferStart
				TransferStartEvent event = new TransferStartEvent(this);
				event.setFileSize(fileSize);
				event.setNumberOfPackets(packets.size());
				listener.onTransferStart(event);
			}	
		}
		if (lastPacket.get() < packets.size()) {
			byte[] sendPacket = packets.get(lastPacket.get());
			DatagramPacket pac = new DatagramPacket(sendPacket, sendPacket.length);
			pac.setPort(1901);
			try {
				pac.setAddress(destIpAddress);
				udpSocket.send(pac);
			} catch (UnknownHostException e) {
				logger.error(destIpAddress.toString() + " is unknown host.", e);
			} catch (IOException e) {
				logger.error("Cannot send the UDP packet.", e);
			}		
		}
	}

	/**
	 * Receives replies on udpSocket in a loop; each pass handles a timeout or judges a reply, and
	 * the thread ends only by returning.
	 */
	private class RecvThread implements Runnable{
		@Override
		public void run() {
			byte[] receiveData = null;
			while (true) {
				receiveData = new byte[512];
				DatagramPacket recvPacket = new DatagramPacket(receiveData, receiveData.length);
				try{
					udpSocket.receive(recvPacket);
				} catch (SocketTimeoutException e) {
					retryCounter++;
					if (retryCounter > RETRY_TIMES) {
						// In broadcast mode with a listener, the thread reports TIMEOUT and stops;
						// with no listener it keeps retrying.
						if (BROADCAST_ADDRESS.equals(destIpAddress.getHostAddress())) {
							if (listener != null) {
								FWUpdateErrorEvent event = new FWUpdateErrorEvent(this);
								event.setErrorReason(FWUpdateErrorEvent.FWUpdateErrorReason.TIMEOUT);
								retryCounter = 0;
								try {
									// Restores the startService choice, unicast when a local
									// address was found and broadcast otherwise, so a later
									// attempt starts in the original mode.
									if (localIpAddress == null) {
										destIpAddress = InetAddress.getByName(BROADCAST_ADDRESS);
									}else{
										destIpAddress = InetAddress.getByName(currentGateway.getIpAddress());
									}									
								} catch (UnknownHostException e1) {
									e1.printStackTrace();
								}
								listener.onErrorOccurs(event);
								return;
							}
						}else{
							// A fresh RecvThread replaces this one, which returns, and packet 0 is
							// resent to broadcast before the new thread starts.
							logger.debug("Fail to send with unicast, trying the broadcast.");
							try {
								destIpAddress = InetAddress.getByName(BROADCAST_ADDRESS);
								lastPacket.set(0);
								currentRecvThread = new Thread(new RecvThread());	
								sendNextPacket();	
								currentRecvThread.start();
								retryCounter = 0;
								return;
							} catch (UnknownHostException e1) {}
						}							
					}
					logger.debug("Timeout, Retry...");
					sendNextPacket();	
				} catch (IOException e){
					e.printStackTrace();
				}
				boolean ackknowladge = false;	
				// An acknowledgement is exactly 3 bytes: status 0x01 and a little-endian 16-bit
				// id. For example, bytes 01 05 00 acknowledge packet 5.
				if (recvPacket.getLength() == 3) {	
					ByteBuffer bb = ByteBuffer.allocate(2);
					bb.order(ByteOrder.LITTLE_ENDIAN);
					bb.put(receiveData[1]);
					bb.put(receiveData[2]);
					short id = bb.getShort(0);
					if (receiveData[0] == 0x01) {
						if (id == lastPacket.get()) {
							if (listener != null) {
								PacketTransferedEvent event = new PacketTransferedEvent(this);
								event.setPacketNumber(lastPacket.get());
								listener.onOnePacketTransfered(event);
							}			
							retryCounter = 0;											
							ackknowladge = true;
							lastPacket.incrementAndGet();
							sendNextPacket();
						}else if (id == LAST_PACKET_ID) {
							ackknowladge = true;
							if (listener != null) {
								TransferEndEvent event = new TransferEndEvent(this);
								listener.onTransferEnd(event);
							}							
							return;
						}else if (id < lastPacket.get()) {
							ackknowladge = true;						
						}
					}
				}
				// A wrong length, a status other than 0x01, or an id ahead of lastPacket counts as
				// a NAK and resends the current packet.
				if (!ackknowladge) {
					retryCounter++;
					if (retryCounter > RETRY_TIMES ) {
						if (BROADCAST_ADDRESS.equals(destIpAddress.getHostAddress())) {
							if (listener != null) {
								FWUpdateErrorEvent event = new FWUpdateErrorEvent(this);
								event.setErrorReason(FWUpdateErrorEvent.FWUpdateErrorReason.TIMEOUT);
								listener.onErrorOccurs(event);
								return;
							}
						}else{
							logger.debug("Fail to send with unicast, trying the broadcast.");
							try {
								destIpAddress = InetAddress.getByName(BROADCAST_ADDRESS);
								lastPacket.set(0);
								currentRecvThread = new Thread(new RecvThread());			
								sendNextPacket();				
								currentRecvThread.start();
								retryCounter = 0;
								return;
							} catch (UnknownHostException e) {}
						}
					}
					logger.debug("NAK,Retry...");
					sendNextPacket();
				}
			}
		}		
	}

	@Override
	public void sendJumpMessage() throws IOException {
		// Created once and reused for later jump messages. It binds to localIpAddress, which is
		// the wildcard address when that is null, and broadcast is enabled for broadcast
		// destinations.
		if (jumpMsgSocket == null) {
			jumpMsgSocket = new DatagramSocket(NetworkUtil.findFreePort(), localIpAddress);
			jumpMsgSocket.setBroadcast(true);
			jumpMsgSocket.setSoTimeout(JUMP_MESSAGE_TIMEOUT);
		}
		// Builds three lines: SET with the MAC string, AUTH with the Base64 admin password, and
		// UPD with this host's address followed by /80.
		StringBuilder sbRequest = new StringBuilder();
		sbRequest.append("SET:");
		sbRequest.append(strMacAddress);
		sbRequest.append("\n");
		sbRequest.append("AUTH:");
		sbRequest.append(Util.base64Encode(currentGateway.getAdminPassword()));
		sbRequest.append("\n");
		sbRequest.append("UPD:");
		// Without a subnet match, the address of the socket the gateway was seen on is used
		// instead.
		sbRequest.append((localIpAddress != null ? localIpAddress : currentGateway.getIncomeSocket().getLocalAddress()).getHostAddress());	
		sbRequest.append("/80");
		sbRequest.append("\n");
		logger.debug("Sending JUMP message:");
		logger.debug(sbRequest.toString());
		DatagramPacket pack = new DatagramPacket(sbRequest.toString().getBytes(), sbRequest.toString().getBytes().length);
		pack.setAddress(destIpAddress);
		pack.setPort(1901);
		jumpMsgSocket.send(pack);
	}

	/**
	 * Remembers the gateway and firmware directory, chooses unicast if the
	 * gateway is in the same subnet as the client and broadcast otherwise,
	 * and opens the UDP socket used for the transfer.
	 * @return the local port of the UDP socket
	 * @see Gateway
	 */
	@Override
	public int startService(File directory, Gateway gateway) throws IOException {
		currentGateway = gateway;
		strMacAddress = gateway.getMacAddress();
		fwDir = directory;
		// A null result is treated as the gateway being in another subnet.
		localIpAddress = NetworkUtil.getLocalIpAddress(gateway.getIpAddress());
		if (localIpAddress == null) {	
			logger.debug("Gateway locates in different subnet, sending by boradcast.");
			destIpAddress = InetAddress.getByName(BROADCAST_ADDRESS);
		}else {
			logger.debug("Gateway locates in same subnet, sending by unicast.");
			destIpAddress = InetAddress.getByName(gateway.getIpAddress());
		}
		// Binds the transfer socket to a free port on the interface the gateway's incoming socket
		// uses.
		InetAddress interfaceAddress = gateway.getIncomeSocket().getLocalAddress();
		udpSocket = new DatagramSocket(NetworkUtil.findFreePort(), interfaceAddress);
		udpSocket.setSoTimeout(TIMEOUT);
		return udpSocket.getLocalPort();	
	}

	@Override
	public void shutDown() {
		// Closes the socket only if startService opened it, then notifies the listener if one is
		// set.
		if (udpSocket != null) {
			udpSocket.close();
		}		
		if (listener != null) {
			listener.onServiceShutdown(new FWUpdateServiceShutdownEvent(this));
		}		
	}

	@Override
	public void addFWUpdateServiceListener(FWUpdateServiceListener listener) {
		this.listener = listener;		
	}

	@Override
	public int getPort() {
		// Requires startService first, since udpSocket is null until then.
		return udpSocket.getLocalPort();
	}

	@Override
	public File getDirectory() {		
		return fwDir;
	}
	
	/**
	 * Expects at least six hyphen-separated hex parts; for example, a part FF parses to 255 and is
	 * stored as byte -1. Fewer parts throw ArrayIndexOutOfBoundsException, and non-hex text throws
	 * NumberFormatException.
	 */
	private byte[] parserMacAddress(String str){
		String[] secs = str.split("-");
		byte[] macAddr = new byte[6];
		for (int i=0; i<6; i++) {
			macAddr[i] = (byte) Short.parseShort(secs[i], 16);
		}
		return macAddr;		
	}

	@Override
	public void setFWFileName(String fileName) {
		// Read under fwDir by the next loadFromFile; defaults to FW_FILE_NAME.
		this.fwFileName = fileName;		
	}
}
