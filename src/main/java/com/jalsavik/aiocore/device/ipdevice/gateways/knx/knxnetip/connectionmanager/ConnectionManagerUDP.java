/*
 * Runs a KNXnet/IP connection over a UDP multicast socket. connect sends a connection request and
 * blocks on responseLatch until the listener thread sees a response or SOCKET_TIMEOUT passes, and
 * disconnect does the same with a disconnect request. A single daemon thread runs UdpListener,
 * which receives datagrams and hands them to handleDataPakcet. That method drops packets not sent
 * from remoteAddress. It decodes bytes 2–3 according to connectionStatus, updates channelID,
 * sequenceNum and isConnected, and counts down the latch. It then forwards the packet to the
 * ConnectionManagerCallback with a KNXConstant service type. channelID, sequenceNum and the status
 * fields are shared by the caller thread and the listener thread.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.knx.knxnetip.connectionmanager;

import com.jalsavik.aiocore.device.ipdevice.gateways.knx.knxnetip.ConnectionManagerCallback;
import com.jalsavik.aiocore.device.ipdevice.gateways.knx.knxnetip.KNXConstant;
import com.jalsavik.aiocore.device.ipdevice.gateways.knx.knxnetip.KNXPacketBuilder;
import com.jalsavik.aiocore.logger.Logger;
import com.jalsavik.aiocore.logger.LoggerFactory;
import com.jalsavik.aiocore.utils.Utils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * UDP connection manager
 * 
 * 
 */
public class ConnectionManagerUDP extends ConnectionManager {
	private Logger logger;
	
	protected MulticastSocket socket;
	
	protected UdpListener listener;

	protected ConnectionManagerCallback callback;
	
	/**
	 * 
	 * @param callback - callback
	 * @param bindAddress - local address to bind, or null for any
	 * @param loggerFactory
	 * @throws IllegalArgumentException, IOException
	 */
	public ConnectionManagerUDP(ConnectionManagerCallback callback,
			InetSocketAddress bindAddress,
			LoggerFactory loggerFactory)  throws IllegalArgumentException, IOException {
		super();
		
		// A null callback fails here, before any socket is opened.
		if(callback == null){
			throw new IllegalArgumentException("callback can not be null");
		}
		
		
		if(loggerFactory != null){
			logger = loggerFactory.getLogger(LoggerFactory.LoggerType.DEFAULT, 
					ConnectionManagerUDP.class);
		}
		
		this.callback = callback;
		// isConnected is created here and not in the base class, so it exists before connect, send
		// or isConnected can use it.
		this.isConnected = new AtomicBoolean(false);
		
		// With a null bindAddress the socket takes an ephemeral port on the wildcard address,
		// which connect later narrows by connecting the socket.
		if(bindAddress == null){
			socket = new MulticastSocket();
		}
		else{
			socket = new MulticastSocket(bindAddress);
		}
		socket.setReuseAddress(true);
		
		InetAddress multicastGroup = InetAddress.getByName("224.0.23.12");
		socket.joinGroup(multicastGroup);
				
		// Each receive in the listener gives up after 10000 ms with SocketTimeoutException, so the
		// loop rechecks its run flag and stop takes effect without closing the socket.
		socket.setSoTimeout(SOCKET_TIMEOUT);
		// A single worker thread is marked daemon so it does not keep the JVM alive; connect
		// submits the listener to it.
		executor = Executors.newFixedThreadPool(1, new ThreadFactory() {
			
			@Override
			public Thread newThread(Runnable r) {
				Thread th = new Thread(r, "KNX UDP Listener");
				th.setDaemon(true);
				return th;
			}
		});
		
	}
	

	@Override
	public void connect(InetAddress netAddr,int port) throws IOException{

		// A repeated connect while connected returns at once, without starting a second listener.
		if(this.isConnected.get()){
			return;
		}
		InetAddress localAddress = socket.getLocalAddress();
		// On an unbound socket, connecting picks the local interface that reaches the server, so
		// the request carries a real address instead of the wildcard. It comes before the listener
		// starts, since connecting waits for a receive in progress to end.
		if(localAddress.isAnyLocalAddress()){
			socket.connect(netAddr, port);
		}	
		
		// The listener must be running before the request goes out, or the response would never be
		// read.
		listener = new UdpListener(this);
		executor.submit(listener);
		
		KNXPacketBuilder builder = new KNXPacketBuilder();
	
		// The same local address and port are given for both endpoints in the request, so the
		// server answers to this same socket.
		byte[] data = builder.connectionReq(0, 1, socket.getLocalAddress(), socket.getLocalPort(), socket.getLocalAddress(), socket.getLocalPort());
		DatagramPacket packet = new DatagramPacket(data,data.length, netAddr, port);
		
		// remoteAddress is set before sending because handleDataPakcet drops any packet whose
		// source address differs from it.
		remoteAddress = new InetSocketAddress(netAddr, port);
		
		// Status and latch are set before the send, so a very fast response is not dropped.
		this.connectionStatus.set(STATUS.CONNECTTING.ordinal());
		responseLatch = new CountDownLatch(1);
		socket.send(packet);

		try {
			// The listener counts the latch down on both accept and reject; only a timeout after
			// 10000 ms leads to the reset below, since a reject already reset the state.
			boolean getConnectionRsp = responseLatch.await(SOCKET_TIMEOUT, TimeUnit.MILLISECONDS);
			if(!getConnectionRsp){
				this.connectionStatus.set(STATUS.IDLE.ordinal());
				this.isConnected.set(false);
			}
			if(isConnected.get()){
				remoteAddress = new InetSocketAddress(netAddr.getHostAddress(), port);
			}
				
		} catch (InterruptedException e) {
			if(logger != null){
				logger.error("do not connect with the knx server",e);
			}			
			this.connectionStatus.set(STATUS.IDLE.ordinal());
			this.isConnected.set(false);
		}
		
	}
	
	@Override
	public void disconnect() {
		// When not connected, no request is sent and the state is left as it is.
		if(!this.isConnected.get()){
			return;
		}
		KNXPacketBuilder builder = new KNXPacketBuilder();
		byte[] data = builder.disconnectReq(channelID, 1,socket.getLocalAddress(),socket.getLocalPort());
		try {
			DatagramPacket packet = new DatagramPacket(data,data.length, remoteAddress);
			this.connectionStatus.set(STATUS.DISCONNECTTING.ordinal());
			responseLatch = new CountDownLatch(1);
			socket.send(packet);
	
			// Whether a matching response arrives or the 10000 ms wait ends, the local state is
			// reset below in the same way.
			responseLatch.await(SOCKET_TIMEOUT, TimeUnit.MILLISECONDS);
			this.isConnected.set(false);
			this.connectionStatus.set(STATUS.IDLE.ordinal());
			// channelID -1 means no channel; handleDataPakcet compares incoming channel ids
			// against it.
			this.channelID = -1;
			this.sequenceNum = 0;
			// stop only clears the flag, so the listener thread ends after its current receive
			// returns, up to SOCKET_TIMEOUT later.
			listener.stop();
		} catch (SocketException e) {
			if(logger != null){
				logger.error("do not disconnect with the knx server",e);
			}			
			this.connectionStatus.set(STATUS.IDLE.ordinal());
			this.isConnected.set(false);
			listener.stop();
		} catch (IOException e) {
			if(logger != null){
				logger.error("do not disconnect with the knx server",e);
			}			
			this.connectionStatus.set(STATUS.IDLE.ordinal());
			this.isConnected.set(false);
			listener.stop();
		}catch (InterruptedException e) {
			if(logger != null){
				logger.error("do not disconnect with the knx server",e);
			}			
			this.connectionStatus.set(STATUS.IDLE.ordinal());
			this.isConnected.set(false);	
			listener.stop();
		}
		
		
		
	}
	
	@Override
	public boolean isConnected(){
		
		return this.isConnected.get();
	}
	
	@Override
	public void send(byte[] frame, int frameLength) throws IOException {
		
		// When not connected the frame is dropped with a log entry, and the caller gets no
		// exception.
		if(!isConnected.get()){
			if(logger != null){
				logger.error("do not connected to the knx server");
			}			
			return;
		}
		if(socket == null){
			if(logger != null){
				logger.error("socket is null");
			}			
			return;
		}
		
		DatagramPacket packet = new DatagramPacket(frame,frameLength, remoteAddress);
		socket.send(packet);
		
	}
	
	@Override
	public byte getChannelID() {
		return channelID;
	}
	
	@Override
	public byte getSequenceNumber() {	
		// handleDataPakcet advances this after each tunnelling ack whose channel and count match.
		return sequenceNum;
	}
	
	protected class UdpListener implements Runnable{
		
		/**
		 * This holds the manager itself, so each datagram is routed to handleDataPakcet.
		 */
		private ConnectionManager callback;
		
		private AtomicBoolean run;
		{
			run = new AtomicBoolean(true);
		}
		
		public UdpListener(ConnectionManager callback) {
			this.callback = callback;
		}
		
		public void stop(){
			run.set(false);
		}

		@Override
		public void run() {
			while (run.get()) {
				try {
					// A fresh 128-byte buffer is used for each receive, so data handed to the
					// callback is not overwritten by the next datagram, and longer datagrams are
					// cut to 128 bytes.
					byte[] buffer = new byte[128];
					DatagramPacket packet = new DatagramPacket(buffer,
							buffer.length);
					socket.receive(packet);
					
					if(callback != null){
						callback.handleDataPakcet(packet);
					}
				} catch (SocketTimeoutException e) {
					//do nothing
				} catch (IOException e) {
				}
			}

		}
		
	}
	
	@Override
	public void handleDataPakcet(final DatagramPacket packet) {
		// getData returns the whole buffer, including bytes past the datagram's length, which is
		// why callbacks also receive packet.getLength().
		byte[] data = packet.getData();
		if(logger != null){
			logger.debug("receive data from knx: " + Utils.toHex(data));
		}		
		
		InetSocketAddress server = remoteAddress;
		// Only the source address is compared, not the port; every packet that arrives before
		// connect sets remoteAddress is dropped.
		if(server == null || server.getAddress() == null
				|| !server.getAddress().equals(packet.getAddress())){
			if(logger != null){
				logger.debug("ignore data not sent by the knx server");
			}
			return;
		}
		
		int statusCode = connectionStatus.get();
		STATUS status = STATUS.values()[statusCode];
		switch (status) {
		case CONNECTTING:
			//if response
			if(data[2] == 0x02 && data[3] == 0x06 ){
				if(data[5] == 0x08){//reject
					if(logger != null){
						logger.debug("get connection reject response");
					}	
					channelID = -1;
					isConnected.set(false);
					connectionStatus.set(STATUS.IDLE.ordinal());
					
					// The state is reset before the countdown, so the waiting connect sees
					// isConnected false.
					if(responseLatch != null){
						responseLatch.countDown();
					}
					
					if(callback != null){
						try {
							callback.onPacketReceived(KNXConstant.CONNECT_RESPONSE, data, packet.getLength());
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				else{//OK
					if(logger != null){
						logger.debug("get connection accept response");
					}
					// The channel id in byte 6 of an accepted response is put into all later
					// requests and used to filter incoming packets.
					channelID = data[6];
					// The sequence counter is zeroed and CONNECTED set only on the first accept,
					// and before the countdown, so connect sees isConnected true.
					if(!isConnected.get()){
						isConnected.set(true);
						sequenceNum = 0x00;
						connectionStatus.set(STATUS.CONNECTED.ordinal());
					}
					
					if(responseLatch != null){
						responseLatch.countDown();
					}
					if(callback != null){
						try {
							callback.onPacketReceived(KNXConstant.CONNECT_RESPONSE, data, packet.getLength());
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			
			break;
		case DISCONNECTTING:
			//disconnect response
			if(data[2] == 0x02 && data[3] == 0x0a){
				if(logger != null){
					logger.debug("get disconnection response");
				}	
				byte id = data[6];
				if(id == channelID){
					sequenceNum = 0x00;
					if(responseLatch != null){
						responseLatch.countDown();
					}
					if(callback != null){
						try {
							callback.onPacketReceived(KNXConstant.DISCONNECT_RESPONSE, data, packet.getLength());
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}				
			}
			break;
		case CONNECTED:
			
			// For a tunnelling ack, byte 7 is the channel and byte 8 the sequence count. If
			// sequenceNum is 5 and an ack carries 5, it becomes 6, and a repeated ack with 5 then
			// no longer matches and is not forwarded.
			if(data[2] == 0x04 && data[3] == 0x21){
				if(logger != null){
					logger.debug("get tunneling response (ack)");
				}	
				byte id = data[7];
				byte count = data[8];
				if(id == channelID && sequenceNum == count){
					sequenceNum++;
					if(sequenceNum > 0xff){
						sequenceNum = 0x00;
					}
					if(callback != null){
						try {
							callback.onPacketReceived(KNXConstant.TUNNELING_ACK, data, packet.getLength());
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			//if tunnelling request
			else if(data[2] == 0x04 && data[3] == 0x20){
				if(logger != null){
					logger.debug("get tunneling request");
				}	
				byte requestChannelID = data[7];
				if(requestChannelID == channelID){
					if(callback != null){
						try {
							callback.onPacketReceived(KNXConstant.TUNNELING_REQUEST, data, packet.getLength());
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			//if disconnect
			else if(data[2] == 0x02 && data[3] == 0x09){
				if(logger != null){
					logger.debug("get disconnection request");
				}	
				if(data[6] == channelID){
					// The server ends the connection: it gets a disconnect response, and the
					// connection is dropped here without a request of our own.
					byte[] response = {0x06, 0x10, 0x02, 0x0a, 0x00, 0x08, channelID, 0x00};
					try {
						socket.send(new DatagramPacket(response, response.length, remoteAddress));
					} catch (IOException e) {
						e.printStackTrace();
					}
					// State is reset only after the reply is sent, because the reply needs the
					// current channelID.
					isConnected.set(false);
					connectionStatus.set(STATUS.IDLE.ordinal());
					channelID = -1;
					sequenceNum = 0;
					// This code runs on the listener thread itself, so its loop ends once this
					// call returns.
					listener.stop();
					if(callback != null){
						try {
							callback.onPacketReceived(KNXConstant.DISCONNECT_REQUEST, data, packet.getLength());
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				
			}
			
			break;
		// In IDLE every packet is ignored.
		default:
			break;
		}
	}
	

}
