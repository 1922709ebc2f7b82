/*
 * Tracks a KNX client's connection state on top of a ConnectionManager, which subclasses must
 * assign before connect, disconnect or isConnected is called. connect and disconnect delegate to
 * that manager and move currentStatus between IDLE, CONNECT_REQUEST_SEND and CONNECTED.
 * currentStatus stores a STATUS ordinal in an AtomicInteger, so the calling thread and the thread
 * delivering ConnectionManagerCallback events can share it. The callback methods here do nothing,
 * and subclasses override the ones they need.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.knx.knxnetip.client;

import com.jalsavik.aiocore.device.ipdevice.gateways.knx.knxnetip.ConnectionManagerCallback;
import com.jalsavik.aiocore.device.ipdevice.gateways.knx.knxnetip.KNXConstant;
import com.jalsavik.aiocore.device.ipdevice.gateways.knx.knxnetip.connectionmanager.ConnectionManager;
import com.jalsavik.aiocore.logger.Logger;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * the base class for client ,realizes the basic statuses manangement of operation.
 * 
 */
public abstract class KNXClient implements ConnectionManagerCallback,KNXConstant {
	
	/**
	 * define status of KNX client
	 */
	protected static enum STATUS{IDLE,CONNECT_REQUEST_SEND,CONNECTED,DISCONNECT_REQUEST_SEND,TUNNELLING_REQUEST_SEND}
	
	protected Logger logger;
	
	protected ConnectionManager connectionManager;
	
	protected AtomicInteger currentStatus;
	
	protected CountDownLatch responseLatch;
	
	protected KNXClientCallback callback;
	
	{
		// Instance initializers run before any subclass constructor body, so every client starts
		// in IDLE.
		currentStatus = new AtomicInteger(STATUS.IDLE.ordinal());
	}
	
	/**
	 * connect to server which is defined by the specific netAddr and port
	 * @param netAddr
	 * @param port
	 * @return
	 */
	public final boolean connect( InetAddress netAddr,int port) {	
		if(logger != null){
			logger.debug("try to connect with the knx server");
		}
		
		// The status is set before the manager's connect, because that call blocks until a
		// response or a timeout, and callbacks arriving during the wait see CONNECT_REQUEST_SEND.
		currentStatus.set(STATUS.CONNECT_REQUEST_SEND.ordinal());
		try {
			connectionManager.connect(netAddr, port);
			
			// The UDP manager returns normally on a rejection or a timeout, so success is read
			// from isConnected rather than assumed from the absence of an exception.
			if(connectionManager.isConnected()){
				currentStatus.set(STATUS.CONNECTED.ordinal());
				return true;
			}
			currentStatus.set(STATUS.IDLE.ordinal());
			return false;
		} catch (IOException e) {
			if(logger != null){
				logger.error("do not connect with the knx server",e);
			}	
			currentStatus.set(STATUS.IDLE.ordinal());
			return false;
		} 	
	}
	/**
	 * disconnect to server
	 */
	public final void disconnect(){
		if(logger != null){
			logger.debug("try to disconnect with the knx server");
		}
		connectionManager.disconnect();
		// The status returns to IDLE whether or not the disconnect exchange completed.
		currentStatus.set(STATUS.IDLE.ordinal());
	}
	/**
	 * is connected with server
	 * @return
	 */
	public boolean isConnected(){
		
		// This reads the manager's flag, not currentStatus, so it also reflects a disconnect that
		// the manager ends on its own.
		return connectionManager.isConnected();
	}

	@Override
	public boolean onPacketReceived(int serviceType, byte[] data, int len)  throws IOException  {
		
		// By default packets are ignored and false is returned.
		return false;
	}

	@Override
	public void onSocketError(Throwable e) {

		
	}
	
	@Override
	public void onSocketIdle() {

		
	}

	@Override
	public void onInvalidPacket(byte[] packet, int offset, Throwable e) {

		
	}

}
