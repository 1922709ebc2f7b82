/*
 * Sends a device command as one UDP datagram. sendCommand looks up the command's function in
 * deviceInfo to get the payload text and turns it into bytes according to deviceInfo.udpType.
 * sendUdpRequest then points the shared udpClient at ipAddress and port and sends the bytes. A
 * missing payload or a failed send is reported in the returned ExecuteCommandResultEvent, not
 * thrown.
 */
package com.jalsavik.aiocore.device.ipdevice.udpdevice;

import com.jalsavik.aiocore.Command;
import com.jalsavik.aiocore.ExecuteCommandResultEvent;
import com.jalsavik.aiocore.device.ipdevice.IPDevice;
import com.jalsavik.aiocore.device.ipdevice.urldevice.IPControlable;
import com.jalsavik.aiocore.logger.Logger;
import com.jalsavik.aiocore.logger.LoggerFactory;
import com.jalsavik.aiocore.transmission.udp.UdpClient;
import com.jalsavik.aiocore.transmission.udp.UdpClientFactory;

import java.io.IOException;
import java.net.SocketException;

public class UdpDevice extends IPDevice implements IPControlable{
	
	/**
	 * Stays null when no client factory was given, and every send then returns false.
	 */
	protected UdpClient udpClient;
	protected Logger logger;
	
	public UdpDevice(UdpClientFactory udpFactory,LoggerFactory loggerFactory) {
		if(udpFactory != null){
			udpClient = udpFactory.getUdpClient(UdpClientFactory.UdpClientType.DEFAULT);
		}
		if(loggerFactory != null){
			logger = loggerFactory.getLogger(LoggerFactory.LoggerType.DEFAULT, this.getClass());
		}
	}
	
	@Override
	public synchronized ExecuteCommandResultEvent sendCommand(Command command) {
		// A function with no code gives a failed event with the message "body is null", and
		// nothing is sent.
		String body = deviceInfo.getCode(command.getFunction());
		if(body == null){
			ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, false, command, "body is null");
			return event;
		}
		byte[] request = null;
		// Every branch encodes with the platform default charset, and only "textnl" changes the
		// text: "PWR" goes out as "PWR\n".
		if(deviceInfo.udpType.equalsIgnoreCase("text")){
			request = body.getBytes();
		}else if(deviceInfo.udpType.equalsIgnoreCase("textnl")){//"textnl" appends a newline to the payload
			body += "\n";
			request = body.getBytes();
		}else{
			request = body.getBytes();
		}
		boolean success = sendUdpRequest(request);
		ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, success, command, null);
		return event;
	}
	
	/**
	 * Returns true once the client has accepted the datagram, and false on any error handled
	 * below.
	 */
	private boolean sendUdpRequest(byte[] request){
		if(udpClient == null){
			if(logger != null){
				logger.error("udp client is null");
			}
			return false;
		}
		try {
			udpClient.setRemoteHost(ipAddress);
			// A non-numeric port throws NumberFormatException, which is a subclass of
			// IllegalArgumentException, so it is logged and reported as false below.
			udpClient.setRemotePort(Integer.parseInt(port));
			udpClient.sendRequest(request);
			return true;
		}catch (IllegalArgumentException e) {
			if(logger != null){
				logger.error("", e);
			}
			return false;
		}catch (SocketException e) {
			if(logger != null){
				logger.error("", e);
			}
			return false;
		}catch (IOException e) {
			if(logger != null){
				logger.error("", e);
			}
			return false;
		}
	}
}
