package com.jalsavik.aiocore.device.ipdevice.gateways.knx.knxnetip.connectionmanager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * the base class of ConnectionManager,which is reponsible for manage the connections of on/off system 
 * 
 */
public abstract class ConnectionManager {

	protected static enum STATUS{IDLE,CONNECTTING,CONNECTED,DISCONNECTTING}
	
	/**
	 * Used both as the socket receive timeout and as the wait for connect and disconnect
	 * responses, in milliseconds.
	 */
	protected static final int SOCKET_TIMEOUT = 10000;
	
	/**
	 * Holds a STATUS ordinal; the listener thread reads it to decide how to treat each packet.
	 */
	protected AtomicInteger connectionStatus;
	
	protected AtomicBoolean isConnected;
	
	/**
	 * Set to -1 on reject and after disconnect.
	 */
	protected byte channelID;
	
	protected byte sequenceNum;	

	protected InetSocketAddress remoteAddress;
	
	protected CountDownLatch responseLatch;
	
	/* the executor */
	protected ExecutorService executor;
	
	
	{
		connectionStatus = new AtomicInteger(STATUS.IDLE.ordinal());

	}
	
	/**
	 * connect to server which is defined by the specific netAddr and port
	 * 
	 * @param netAddr - server address
	 * @param port - port
	 * @throws IOException
	 */
	public abstract void connect(InetAddress netAddr, int port) throws IOException;
	
	/**
	 * disconnect to server
	 */
	public abstract void disconnect( );
	
	/**
	 * get the status of connection
	 * @return
	 */
	public abstract boolean isConnected();
	
	/**
	 * send data to server
	 * @param data
	 * @param len
	 * @throws IOException
	 */
	public abstract void send(byte[] data, int len) throws IOException;

	/**
	 * gets the local IP which is used to reach the specific target host. 
	 * 
	 * @param host
	 * @return
	 * @throws UnknownHostException if target host cannot be found
	 */
	public static final InetAddress getLocalAddressFor(InetAddress host) throws UnknownHostException {
		// Always returns null, whatever the host.
		return null;
	}
	
	/**
	 * handle a packet received from the server
	 * @param packet
	 */
	public abstract void handleDataPakcet(DatagramPacket packet);
	
	/**
	 * get channel
	 * @return
	 */
	public abstract byte getChannelID();
	
	/**
	 * get sequence number
	 * @return
	 */
	public abstract byte getSequenceNumber();
	
}
