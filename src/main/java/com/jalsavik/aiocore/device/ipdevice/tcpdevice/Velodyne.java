/*
 * Sends hex-coded commands to a device that writes a packet as soon as a connection opens.
 * sendCommand converts the looked-up code with Utils.toByte and hands it to sendRequest.
 * sendRequest connects, reads and drops that first packet, then sends the request and returns the
 * next packet. A null reply, from a missing client or any IOException, makes the command fail.
 */
package com.jalsavik.aiocore.device.ipdevice.tcpdevice;

import com.jalsavik.aiocore.Command;
import com.jalsavik.aiocore.ExecuteCommandResultEvent;
import com.jalsavik.aiocore.logger.LoggerFactory;
import com.jalsavik.aiocore.transmission.tcp.TcpClientFactory;
import com.jalsavik.aiocore.utils.Utils;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class Velodyne extends TcpDevice {

	public Velodyne(TcpClientFactory tcpFactory, LoggerFactory loggerFactory) {
		super(tcpFactory, loggerFactory);
	}

	@Override
	public synchronized ExecuteCommandResultEvent sendCommand(Command command) {
		ExecuteCommandResultEvent event = null;
		String body = this.deviceInfo.getCode(command.getFunction());
		if (body == null) {
			event = new ExecuteCommandResultEvent(this, false, command, "body is null");
			return event;
		}
		byte[] request = Utils.toByte(body);
		byte[] rsp = sendRequest(request);

		if (rsp == null) {
			event = new ExecuteCommandResultEvent(this, false, command, null);
			return event;
		}
		event = new ExecuteCommandResultEvent(this, true, command, null);
		return event;
	}

	/**
	 * Timeouts are 1000 ms to connect and 2000 ms per read. The first read must finish before
	 * anything is sent; if it throws, the request never goes out. A non-numeric port throws
	 * NumberFormatException, which is not caught here.
	 */
	private byte[] sendRequest(byte[] request) {
		if (this.tcpClient == null) {
			if (logger != null) {
				logger.debug("tcp client is null");
			}
			return null;
		}
		this.tcpClient.setRemoteHost(this.ipAddress);
		this.tcpClient.setRemotePort(Integer.parseInt(this.port));
		this.tcpClient.setTcpConnTimeout(1000);
		this.tcpClient.setTcpReadTimeout(2000);
		try {
			this.tcpClient.connect();
			// This packet is discarded; rsp is overwritten by the reply to the request.
			byte[] rsp = this.tcpClient.readOnePacket(1024);
			this.tcpClient.sendRequset(request);
			rsp = this.tcpClient.readOnePacket(1024);
			return rsp;
		} catch (SocketTimeoutException e) {
			if (logger != null) {
				logger.error("", e);
			}
			return null;
		} catch (SocketException e) {
			if (logger != null) {
				logger.error("", e);
			}
			return null;
		} catch (IOException e) {
			if (logger != null) {
				logger.error("", e);
			}
			return null;
		} finally {
			this.tcpClient.disconnect();
		}
	}
}
