/*
 * Looks up the code for the command's function in deviceInfo, adds a carriage return and sends it
 * over TCP without waiting for a reply; the result is whatever the send reports.
 */
package com.jalsavik.aiocore.device.ipdevice.tcpdevice;

import com.jalsavik.aiocore.Command;
import com.jalsavik.aiocore.ExecuteCommandResultEvent;
import com.jalsavik.aiocore.logger.LoggerFactory;
import com.jalsavik.aiocore.transmission.tcp.TcpClientFactory;

/**
 * Sends the code as text ended by "\r" and waits for no reply.
 */
public class Marantz extends TcpDevice {

	public Marantz(TcpClientFactory tcpFactory, LoggerFactory loggerFactory) {
		super(tcpFactory, loggerFactory);
	}

	@Override
	public synchronized ExecuteCommandResultEvent sendCommand(Command command) {
		String body = this.deviceInfo.getCode(command.getFunction());
		// A function with no code fails at once with "body is null", and nothing is sent.
		if (body == null) {
			return new ExecuteCommandResultEvent(this, false, command, "body is null");
		}
		// getBytes uses the platform's default charset.
		boolean success = sendTcpSynRequestWithouRsp((body + "\r").getBytes());
		return new ExecuteCommandResultEvent(this, success, command, null);
	}
}
