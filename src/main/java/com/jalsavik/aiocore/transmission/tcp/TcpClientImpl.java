/*
 * Socket client whose fields carry state from one call to the next. The setters store the host,
 * port and timeouts, and connect opens the socket. sendRequset creates the buffered output stream
 * on first use, and the read methods keep the socket input stream in the in field. Set the
 * timeouts before connect, because connect is the only place they are applied. disconnect closes
 * everything and clears the fields, so a later connect starts fresh.
 */
package com.jalsavik.aiocore.transmission.tcp;

import com.jalsavik.aiocore.logger.Logger;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class TcpClientImpl implements TcpClient{
	private Logger logger;
	/**
	 * Starts empty; setRemoteHost ignores null and keeps the previous host.
	 */
	protected String host = "";
	protected int port;
	protected Socket tcpSocket;
	protected BufferedOutputStream bos;
	protected InputStream in;
	/**
	 * The starting values are read from the mutable static settings in TcpClientParameter when the
	 * object is constructed.
	 */
	protected int connTimeout = TcpClientParameter.TCP_CONNECT_TIMEOUT;
	protected int readTimeout = TcpClientParameter.TCP_READ_TIMEOUT;
	
	public TcpClientImpl() {
		connTimeout =TcpClientParameter.TCP_CONNECT_TIMEOUT;
		readTimeout = TcpClientParameter.TCP_READ_TIMEOUT;
	}
	
	public void setLogger(Logger logger) {
		this.logger = logger;
	}
	
	public void setRemoteHost(String host) {
		if (host != null) {
			this.host = host;
		}
	}

	public void setRemotePort(int port) {
		this.port = port;
	}

	public void setTcpConnTimeout(int timeOut) {
		// Zero or negative values are ignored and the current timeout stays, so zero, which Socket
		// treats as infinite, can't be set here.
		if (timeOut >0) {
			connTimeout = timeOut;
		}
	}

	public void setTcpReadTimeout(int timeOut) {
		if (timeOut >0) {
			this.readTimeout = timeOut;
		}
	}

	public void connect() 	throws SocketException, SocketTimeoutException, IOException {
		tcpSocket = new Socket();
		// Set before connecting, so every later read on this socket throws SocketTimeoutException
		// once it waits longer than readTimeout.
		tcpSocket.setSoTimeout(readTimeout);
		SocketAddress remoteAddr = new InetSocketAddress(host, port);
		tcpSocket.connect(remoteAddr, connTimeout);
	}

	public void disconnect() {
		try{
			if (bos != null) {
				bos.close();
			}
			if (in != null) {
				in.close();
			}
			if (tcpSocket != null) {
				tcpSocket.close();
			}
	}catch (IOException e) {
		return;
	}finally {
		 // The fields are cleared even when a close throws, so no stale stream outlives
		 // disconnect.
		 bos = null;
		 in = null;
		 tcpSocket = null;
	}
	}

	public void sendRequset(byte[] request) throws IOException {
		// Without an earlier connect the request is dropped with no error.
		if (tcpSocket == null) {
			return;
		} 
		
		if (bos == null) {
			bos = new BufferedOutputStream(tcpSocket.getOutputStream());
		} 
			bos.write(request);
			bos.flush();
	}

		public byte[] readResponse(int bufferSize) throws SocketTimeoutException, IOException {
			in = tcpSocket.getInputStream();
			int v = 0;
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] data = new byte[bufferSize];
			
			try {
				// Loops until the peer closes the stream; if the peer goes quiet, the socket read
				// timeout ends the loop with an exception instead.
				while ((v = in.read(data)) !=-1) {  
					buffer.write(data, 0, v);     
				}
				
				buffer.flush();
				return buffer.toByteArray();
				
			} catch (SocketTimeoutException ex) { 
				// A timeout after partial data returns what arrived: 300 bytes followed by silence
				// yields those 300 bytes.
				if (buffer != null && buffer.size() > 0) {
					byte[] response = buffer.toByteArray();
					if (logger != null)logger.debug("read response from " + host +":" + port + " timeout with response body :" + new String(buffer.toByteArray()), ex);
					
					return response;
				} else {
					throw ex;
				}
			} finally {
				try {
					if (buffer != null) {
						buffer.close();
					}
				} catch (IOException e) {
				} finally {
					buffer = null;
				}
			}
		}
		
	public byte[] readOnePacket(int bufferSize) throws SocketTimeoutException, IOException {
		in = tcpSocket.getInputStream();
		int v = 0;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		try {
			byte[] data = new byte[bufferSize];
			v= in.read(data);
			// A single read returns whatever is available, up to bufferSize; end of stream (-1) or
			// zero bytes gives null.
			if (v > 0) {
				buffer.write(data, 0, v);     
				buffer.flush();
				return buffer.toByteArray();
			} else {
				return null;
			}

		} finally {
			try {
				if (buffer != null) {
					buffer.close();
				}
			} catch (IOException e) {
			} finally {
				buffer = null;
			}
		}
	}
	
	public InputStream getResponseInputStream() throws IOException {
		if (in == null) {
			in = tcpSocket.getInputStream();
		}
		
		return in;
	}
}
