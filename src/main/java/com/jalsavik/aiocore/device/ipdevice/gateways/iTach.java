/*
 * Sends codes to an iTach unit over TCP. sendCommand picks an IR connector address from the code
 * and writes it into the passed Device. sendTcpSynRequest then connects, switches that connector
 * to IR mode, sends the code, and checks each reply for error text. The connection is closed
 * whenever sendTcpSynRequest returns or throws. sendCommand is synchronized, so commands on one
 * instance go out one at a time.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways;

import com.jalsavik.aiocore.Command;
import com.jalsavik.aiocore.ExecuteCommandResultEvent;
import com.jalsavik.aiocore.device.Device;
import com.jalsavik.aiocore.logger.LoggerFactory;
import com.jalsavik.aiocore.transmission.tcp.TcpClientFactory;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class iTach extends Gateway {

	public iTach(TcpClientFactory tcpFactory, LoggerFactory loggerFactory) {
		if (tcpFactory != null)
			tcpClient = tcpFactory.getTcpClient(TcpClientFactory.TcpClientType.DEFAULT);

		if (loggerFactory != null)
			logger = loggerFactory.getLogger(LoggerFactory.LoggerType.DEFAULT, iTach.class);
	}

	@Override
	public synchronized ExecuteCommandResultEvent sendCommand(Command command) {
		String code = command.getCode();
		Device device = (Device) command.getParameter("device");

		// the IR connector address is taken from the code if it names one
		if (code != null && code.contains("1:1"))
			device.address = "1:1";
		else if (code != null && code.contains("1:2"))
			device.address = "1:2";
		else if (code != null && code.contains("1:3"))
			device.address = "1:3";
		else {
			if (address == null || address.equals(""))
				device.address = "1:1";
		}
		// The code is checked after the address is assigned, so a rejected command can still
		// change device.address.
		if (code == null || code.equals("")) {
			ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, false, command,
					"code is null or empty");
			return event;
		}
		String body = sendCode(code, device);
		if (body == null || body.length() == 0) {
			ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, false, command,
					"body is null or empty");
			return event;
		}

		boolean success = sendTcpSynRequest(body, device.address);
		if (success) {
			ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, true, command, null);
			return event;
		} else {
			ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, false, command, null);
			return event;
		}
	}

	/**
	 * The code is returned unchanged, so the TCP body equals the command code.
	 */
	private String sendCode(String code, Device device) {
		return code;
	}

	protected boolean sendTcpSynRequest(String body, String address) {
		if (tcpClient == null) {
			if (logger != null)
				logger.error("tcp client is null");
			return false;
		}

		try {
			tcpClient.setRemoteHost(ipAddress);
			// A port that is not numeric throws NumberFormatException, which is not among the
			// caught exceptions, but the finally block still disconnects.
			tcpClient.setRemotePort(Integer.parseInt(port));
			tcpClient.connect();

			if (address == null || address.equals(""))
				address = "1:1";

			// switch the connector to IR mode before sending the code
			byte[] request = ("set_IR," + address + ",IR\r\n").getBytes();
			tcpClient.sendRequset(request);
			// Each reply is read as a single packet of up to 256 bytes. Any reply containing "ERR"
			// fails the send, and the code reply also fails on "busyIR".
			byte[] rsp = tcpClient.readOnePacket(256);

			if ((new String(rsp)).contains("ERR")) {
				return false;
			}

			tcpClient.sendRequset((body + "\r\n").getBytes());
			rsp = tcpClient.readOnePacket(256);
			if ((new String(rsp)).contains("ERR") || (new String(rsp).contains("busyIR")))
				return false;

		} catch (SocketTimeoutException e) {
			if (logger != null)
				logger.error("", e);
			return false;
		} catch (SocketException e) {
			if (logger != null)
				logger.error("", e);
			return false;
		} catch (IOException e) {
			if (logger != null)
				logger.error("", e);
			return false;
		} finally {
			// Runs on every path, including the early false returns after an error reply.
			tcpClient.disconnect();
		}
		return true;
	}

}
