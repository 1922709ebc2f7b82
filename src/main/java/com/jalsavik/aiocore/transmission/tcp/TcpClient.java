package com.jalsavik.aiocore.transmission.tcp;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public interface TcpClient {
	
	public void setRemoteHost(String host); 

	public void setRemotePort(int port);

	public void setTcpConnTimeout(int timeOut);

	public void setTcpReadTimeout(int timeOut);

	/**
	 * Set the remote endpoint and timeouts before connecting, because they are applied to the
	 * socket created here.
	 */
	public void connect() throws SocketException, SocketTimeoutException, IOException;

	public void disconnect();

	public void sendRequset(byte[] request) throws IOException;
	
	/**
	 * Reads until the stream ends; on a read timeout the data received so far
	 * is returned, if any.
	 * 
	 * @param bufferSize size of the read buffer
	 * @return the received bytes
	 * @throws SocketTimeoutException if the read times out before any data arrived
	 * @throws IOException if the socket cannot be read
	 */
	public byte[] readResponse(int bufferSize) throws SocketTimeoutException, IOException;
	
	/**
	 * Returns the data of a single read, at most bufferSize bytes, or null when the stream has
	 * ended.
	 */
	public byte[]  readOnePacket(int bufferSize) throws SocketTimeoutException, IOException;
	
	public InputStream getResponseInputStream() throws IOException;
}
