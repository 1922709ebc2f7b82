package com.jalsavik.aiocore.device.ipdevice.gateways.knx.knxnetip.client;

import com.jalsavik.aiocore.device.ipdevice.gateways.knx.cemi.frames.L_Data_cEMI;
import com.jalsavik.aiocore.device.ipdevice.gateways.knx.knxnetip.KNXConstant;
import com.jalsavik.aiocore.device.ipdevice.gateways.knx.knxnetip.KNXPacketBuilder;
import com.jalsavik.aiocore.device.ipdevice.gateways.knx.knxnetip.connectionmanager.ConnectionManagerUDP;
import com.jalsavik.aiocore.device.ipdevice.gateways.knx.knxnetip.structures.CommonConnectionHeader;
import com.jalsavik.aiocore.logger.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * KNX client for tunneling
 * 
 */
public class KNXClientTunneling extends KNXClient {
	
	
	/**
	 * create KNX client for tunneling
	 * @param socketAddress
	 * @param netType - network type, 1 for UDP
	 * @param callback - a callback of KNX client. see KNXClientCallback
	 * @throws IllegalArgumentException
	 * @throws IOException
	 */
	public KNXClientTunneling(InetSocketAddress socketAddress, int netType,
			LoggerFactory loggerFactory,	
			KNXClientCallback callback)  throws IllegalArgumentException,IOException {
		// Any netType other than 1 leaves connectionManager null, so a later connect or send
		// throws NullPointerException.
		if(netType == 1){
			connectionManager = new ConnectionManagerUDP(this, socketAddress,loggerFactory);
		}
		this.callback = callback;
		if(loggerFactory != null){
			logger = loggerFactory.getLogger(LoggerFactory.LoggerType.DEFAULT, KNXClientTunneling.class);
		}
	}
	
	/**
	 * send data to knx bus
	 * @param frame
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public final boolean send(L_Data_cEMI frame) throws IOException,InterruptedException{

		if(!isConnected()){
			return false;
		}
		byte channelID = connectionManager.getChannelID();
		// The sequence number is only read here; ConnectionManagerUDP advances it when the
		// matching ack arrives.
		byte sequenceNum = connectionManager.getSequenceNumber();

		CommonConnectionHeader cch = new CommonConnectionHeader(channelID, sequenceNum);
		byte[] ccheader = cch.getData();

		KNXPacketBuilder builder = new KNXPacketBuilder();
		// 0x0420: tunnelling request
		byte[] header = builder.header(1056, ccheader.length
				+ frame.getData().length);

		// Packet layout is KNXnet/IP header, then connection header, then the cEMI frame, in that
		// order.
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		bo.write(header, 0, header.length);
		bo.write(ccheader, 0, ccheader.length);
		bo.write(frame.getData(), 0, frame.getData().length);
		byte[] data = bo.toByteArray();
		bo.close();

		// The latch and the status are set before sending so an ack arriving before await is not
		// lost.
		responseLatch = new CountDownLatch(1);
		currentStatus.set(STATUS.TUNNELLING_REQUEST_SEND.ordinal());
		connectionManager.send(data, data.length);

		boolean getTunnlingAck = responseLatch.await(2000, TimeUnit.MILLISECONDS);
		// Restored to CONNECTED even on timeout, so a late ack is ignored rather than counted for
		// the next request.
		currentStatus.set(STATUS.CONNECTED.ordinal());
		return getTunnlingAck;
		
	}
	
	@Override
	public final boolean onPacketReceived(final int serviceType, final byte[] packetData, 
			final int len) throws IOException {
	
		int statusCode = currentStatus.get();
		// Ordinal back to enum; currentStatus only ever holds STATUS ordinals.
		STATUS status = STATUS.values()[statusCode];
		switch (status) {
		case TUNNELLING_REQUEST_SEND:
			switch (serviceType) {			
			case KNXConstant.TUNNELING_ACK:{ // tunnelling ack
				if(responseLatch != null){
					responseLatch.countDown();	
				}
			}
				
				break;
			}
			// A request of the server that comes while the ack is awaited is handled as when
			// connected.
		case CONNECTED:
			switch (serviceType) {
			case KNXConstant.TUNNELING_REQUEST:{ // tunnelling request
				// Byte 8 is the sequence counter in the connection header after the 6-byte
				// KNXnet/IP header.
				byte seqID = packetData[8];
				// Every incoming tunnelling request is acked before the frame is handled, whatever
				// its message code.
				sendTunnlingAck(seqID);
				
				// message code 0x2E: L_Data.con, 0x29: L_Data.ind
				if(packetData[10] == 46){
					if(logger != null){
						logger.debug("receive command confirm");
					}
					if(callback != null){
						callback.onCommandConfirm();
					}
				}
				else if(packetData[10] == 41){
					
					if(logger != null){
						logger.debug("receive status indicate");
					}
					if(callback != null){
						callback.onStatusIndicate(packetData,len);
					}
				}
			}
			
				break;
			case KNXConstant.DISCONNECT_REQUEST:{ // disconnect request
				if(logger != null){
					logger.debug("receive disconnected request");
				}
				disconnect();
			}
				
				break;
			}
			break;
		}
		
		return true;
	}
	
	/**
	 * Echoes the peer's sequence number, not the local counter, so the local counter is left
	 * untouched.
	 */
	private void sendTunnlingAck(byte seqID) throws IOException{
		
		if(logger != null){
			logger.debug("send tunnling ack");
		}
		
		CommonConnectionHeader cch = new CommonConnectionHeader(connectionManager.getChannelID(), seqID);
		byte[] ccheader = cch.getData();
		
		KNXPacketBuilder builder = new KNXPacketBuilder();
		// 0x0421: tunnelling ack
		byte[] header = builder.header(1057, ccheader.length);
		
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		bo.write(header, 0, header.length);
		bo.write(ccheader, 0, ccheader.length);
		byte[] data = bo.toByteArray();
		bo.close();

		connectionManager.send(data, data.length);
	}
}
