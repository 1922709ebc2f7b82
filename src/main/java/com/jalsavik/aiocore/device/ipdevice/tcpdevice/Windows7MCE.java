/*
 * Encodes the command code the same way TcpDevice does, with one more tcpType, onkyo, and sends it
 * through sendTcpSynRequestWithOnRspPacket. Success means a reply packet came back.
 */
package com.jalsavik.aiocore.device.ipdevice.tcpdevice;

import com.jalsavik.aiocore.Command;
import com.jalsavik.aiocore.ExecuteCommandResultEvent;
import com.jalsavik.aiocore.logger.LoggerFactory;
import com.jalsavik.aiocore.transmission.tcp.TcpClientFactory;
import com.jalsavik.aiocore.utils.Utils;

public class Windows7MCE extends TcpDevice {
	public Windows7MCE(TcpClientFactory tcpFactory,
			LoggerFactory loggerFactory) {
		super(tcpFactory, loggerFactory);
	}
	@Override
	public synchronized ExecuteCommandResultEvent sendCommand(Command command) {
		
		String body = this.deviceInfo.getCode(command.getFunction());
		
		if(body == null){
			ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, false, command, "body is null");
			return event;
		}
		byte[] request = null;
		
		if(this.deviceInfo.tcpType.equalsIgnoreCase("text")){
			request = body.getBytes();
		}else if(this.deviceInfo.tcpType.equalsIgnoreCase("textnl") || this.deviceInfo.tcpType.equalsIgnoreCase("pioneer")){
			body = body + "\r";
			request = body.getBytes();
		}else if(this.deviceInfo.tcpType.equalsIgnoreCase("binary")){
			request = Utils.toByte(body);
		}else if(this.deviceInfo.tcpType.equalsIgnoreCase("onkyo")){
			// An onkyo request is this fixed 18-byte header followed by the code and a carriage
			// return. A 3-character code gives 18 + 4 = 22 bytes.
			byte[] header = {73,83,67,80,0,0,0,16,0,0,0,8,1,0,0,0,33,49};
			body = body+"\r";
			request = new byte[header.length+body.getBytes().length];
			System.arraycopy(header, 0, request, 0, header.length);
			System.arraycopy(body.getBytes(), 0, request, header.length, body.getBytes().length);
		}else{
			request = body.getBytes();
		}
		
		
		tcpClient.setTcpConnTimeout(2000);
		tcpClient.setTcpReadTimeout(2000);
		byte[] rsp = sendTcpSynRequestWithOnRspPacket(request);
		
		
		// Success is exactly a non-null reply, and the failure event carries no message.
		ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, (rsp!=null), command, null);
		
		return event;
	}
}
