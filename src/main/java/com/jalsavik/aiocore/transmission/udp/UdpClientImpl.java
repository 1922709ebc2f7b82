/*
 * Implements a one-shot UDP request/response client. The setters record the remote host, port and
 * read timeout. sendRequest opens a fresh unbound DatagramSocket with that timeout and sends the
 * bytes, and readResponse blocks on that same socket for one reply. Both calls share the udpSocket
 * field, so sendRequest must run before readResponse.
 */
package com.jalsavik.aiocore.transmission.udp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * UDP客户端实现<br>
 * 
 * 
 */
public class UdpClientImpl implements UdpClient {
    /**
     * UDP服务器ip<br>
     * 
     */
    protected String host = "";
    /**
     * UDP服务器端口<br>
     *
     */
    protected int port;
    /**
     * UDP套接字<br>
     *
     */
    protected DatagramSocket udpSocket;
    /**
     * UDP读取超时时间<br>
     * @see DatagramSocket#setSoTimeout(int)
     */
	protected int readTimeout = UdpClient.DEFAULT_UDP_READ_TIMEOUT;

    /**
     * @see UdpClient#setRemoteHost(String)
     */
    public void setRemoteHost(String host) {
		// A null host is ignored and the previous value is kept.
		if (host != null) {
			this.host = host;
		}
    }

    /**
     * @see UdpClient#setRemotePort(int)
     */
    public void setRemotePort(int port) {
		this.port = port;
    }

    /**
     * @see UdpClient#setUdpReadTimeout(int)
     */
    public void setUdpReadTimeout(int timeout) {
		// Zero and negative values are ignored, so the 2000 ms default or the last positive value
		// stays in effect; an unlimited wait cannot be set.
		if (timeout > 0) {
			this.readTimeout = timeout;
		}
    }

    /**
     * @see UdpClient#sendRequest(byte[])
     */
    public void sendRequest(byte[] sendData) throws IllegalArgumentException,
	    SocketException, IOException {
		// 设置服务器地址
		SocketAddress remoteAddr = new InetSocketAddress(host, port);
		// 创建DatagramPacket对象
		DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length,
			remoteAddr);
		// 创建socket对象
		if (udpSocket != null) {
			// Each send replaces the previous socket, so replies addressed to an earlier send's
			// local port can no longer be read.
			udpSocket.close();
		}
		udpSocket = new DatagramSocket();
		// 设置超时时间
		udpSocket.setSoTimeout(readTimeout);
		// 发送数据包
		udpSocket.send(sendPacket);
    }

    /**
     * @see UdpClient#readResponse(int)
     */
    public byte[] readResponse(int receiveBufSize) throws NullPointerException,
            SocketTimeoutException, IOException {
		// 设置用户读取数据包的缓存大小，即用户期望接收的数据包大小。
		byte[] receiveData = new byte[receiveBufSize];
		// 创建DatagramPacket对象
		DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
		// 阻塞接受数据包
		udpSocket.receive(receivePacket);

		// 接收数据包
		byte[] response = Arrays.copyOfRange(receivePacket.getData(),
			receivePacket.getOffset(), receivePacket.getOffset() + receivePacket.getLength());

		// Only the received bytes are returned. For example, a 30-byte datagram read into a
		// 512-byte buffer yields 30 bytes, while datagrams longer than receiveBufSize are cut to
		// that size.
		return response;
    }
}
