package com.jalsavik.aiocore.device.ipdevice.tcpdevice;

import com.jalsavik.aiocore.Command;
import com.jalsavik.aiocore.ExecuteCommandResultEvent;
import com.jalsavik.aiocore.logger.LoggerFactory;
import com.jalsavik.aiocore.transmission.tcp.TcpClientFactory;

import java.nio.ByteBuffer;

/**
 * Sends the code as "!1" + code + "\r" behind the 16-byte "ISCP" header, which carries the
 * length of that data; one reply packet counts as success.
 */
public class Onkyo extends TcpDevice {

	public Onkyo(TcpClientFactory tcpFactory, LoggerFactory loggerFactory) {
		super(tcpFactory, loggerFactory);
	}

	@Override
	public synchronized ExecuteCommandResultEvent sendCommand(Command command) {
		String body = this.deviceInfo.getCode(command.getFunction());
		if (body == null) {
			return new ExecuteCommandResultEvent(this, false, command, "body is null");
		}
		byte[] data = ("!1" + body + "\r").getBytes();
		// 16 header bytes, then the data.
		ByteBuffer request = ByteBuffer.allocate(16 + data.length);
		// "ISCP", header size 16, data length, version 1, three zero bytes, data; ByteBuffer
		// writes the ints big-endian. Code "PWR01" gives 8 data bytes and a 24-byte packet.
		request.put("ISCP".getBytes()).putInt(16).putInt(data.length).put((byte) 1).put(new byte[3]).put(data);
		byte[] rsp = sendTcpSynRequestWithOnRspPacket(request.array());
		// Any reply packet counts as success; its content is not checked.
		return new ExecuteCommandResultEvent(this, rsp != null, command, null);
	}
}
