/*
 * Base TCP device that turns each command code into request bytes and sends them on a single
 * TcpClient. The client is reconnected for every request and disconnected in a finally block. The
 * client and logger come from the factories given to the constructor and stay null when a factory
 * is null, so every helper checks tcpClient and every log call checks the logger. sendCommand
 * picks the encoding from deviceInfo.tcpType and reports success when
 * sendTcpSynRequestWithOnRspPacket returns a reply. The three helpers differ in what they read
 * back: one packet, a full response, or nothing.
 */
package com.jalsavik.aiocore.device.ipdevice.tcpdevice;

import com.jalsavik.aiocore.Command;
import com.jalsavik.aiocore.ExecuteCommandResultEvent;
import com.jalsavik.aiocore.device.ipdevice.IPDevice;
import com.jalsavik.aiocore.device.ipdevice.urldevice.IPControlable;
import com.jalsavik.aiocore.logger.Logger;
import com.jalsavik.aiocore.logger.LoggerFactory;
import com.jalsavik.aiocore.transmission.tcp.TcpClient;
import com.jalsavik.aiocore.transmission.tcp.TcpClientFactory;
import com.jalsavik.aiocore.utils.Utils;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class TcpDevice extends IPDevice implements IPControlable {

	protected TcpClient tcpClient;

	protected Logger logger;

	public TcpDevice(TcpClientFactory tcpFactory, LoggerFactory loggerFactory) {
		if (tcpFactory != null) {
			this.tcpClient = tcpFactory.getTcpClient(TcpClientFactory.TcpClientType.DEFAULT);
		}

		if (loggerFactory != null) {
			this.logger = loggerFactory.getLogger(LoggerFactory.LoggerType.DEFAULT, this.getClass());
		}
	}

	@Override
	public synchronized ExecuteCommandResultEvent sendCommand(Command command) {
		ExecuteCommandResultEvent event = null;
		String body = this.deviceInfo.getCode(command.getFunction());
		if (body == null) {
			event = new ExecuteCommandResultEvent(this, false, command, "body is null");
			return event;
		}

		byte[] request = null;

		if (this.deviceInfo.tcpType.equalsIgnoreCase("text")) {
			request = body.getBytes();
		} else if (this.deviceInfo.tcpType.equalsIgnoreCase("textnl") || this.deviceInfo.tcpType.equalsIgnoreCase("pioneer")) {
			body = body + "\r";
			request = body.getBytes();
		} else if (this.deviceInfo.tcpType.equalsIgnoreCase("binary")) {
			request = Utils.toByte(body);
		} else {
			request = body.getBytes();
		}
		byte[] rsp = sendTcpSynRequestWithOnRspPacket(request);
		if (rsp == null) {
			event = new ExecuteCommandResultEvent(this, false, command, null);
			return event;
		}
		event = new ExecuteCommandResultEvent(this, true, command, null);
		return event;
	}

	/**
	 * Returns null without touching the client when the port is non-numeric or zero or less. Every
	 * call sets 1000 ms connect and 1500 ms read timeouts, replacing any set before. Any
	 * IOException is logged and gives null.
	 */
	protected byte[] sendTcpSynRequestWithOnRspPacket(byte[] body) {
		if (this.tcpClient == null) {
			if (logger != null) {
				logger.debug("tcp client is null");
			}

			return null;
		}

		int p = 0;
		try {
			p = Integer.parseInt(port);
		} catch (NumberFormatException e) {
			if (logger != null) {
				logger.debug("port is invalid:" + this.port);
			}
			return null;
		}
		if (p <= 0) {
			if (logger != null) {
				logger.debug("port is invalid:" + this.port);
			}
			return null;
		}

		this.tcpClient.setRemoteHost(this.ipAddress);
		this.tcpClient.setRemotePort(p);
		this.tcpClient.setTcpConnTimeout(1000);
		this.tcpClient.setTcpReadTimeout(1500);
		try {
			this.tcpClient.connect();
			this.tcpClient.sendRequset(body);
			return this.tcpClient.readOnePacket(1024);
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

	/**
	 * Unlike the one-packet variant, this sets no timeouts and does not check the port, so a
	 * non-numeric port throws NumberFormatException to the caller. The reply comes from
	 * readResponse with a 1024 argument.
	 */
	protected byte[] sendTcpSynRequest(byte[] body) {
		if (this.tcpClient == null) {
			if (logger != null) {
				logger.debug("tcp client is null");
			}
			return null;
		}

		this.tcpClient.setRemoteHost(this.ipAddress);
		this.tcpClient.setRemotePort(Integer.parseInt(this.port));
		try {
			this.tcpClient.connect();
			this.tcpClient.sendRequset(body);
			return this.tcpClient.readResponse(1024);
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
	
	/**
	 * True means connect and send finished without an IOException. Nothing is read, and the
	 * connection is closed right after sending.
	 */
	protected boolean sendTcpSynRequestWithouRsp(byte[] body) {
		if (this.tcpClient == null) {
			if (logger != null) {
				logger.debug("tcp client is null");
			}
			return false;
		}

		this.tcpClient.setRemoteHost(this.ipAddress);
		this.tcpClient.setRemotePort(Integer.parseInt(this.port));
		try {
			this.tcpClient.connect();
			this.tcpClient.sendRequset(body);

			return true;
		} catch (SocketTimeoutException e) {
			if (logger != null) {
				logger.error("", e);
			}
			return false;
		} catch (SocketException e) {
			if (logger != null) {
				logger.error("", e);
			}
			return false;
		} catch (IOException e) {
			if (logger != null) {
				logger.error("", e);
			}
			return false;
		} finally {
			this.tcpClient.disconnect();
		}
	}

}
