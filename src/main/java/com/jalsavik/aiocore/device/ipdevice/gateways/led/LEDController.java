package com.jalsavik.aiocore.device.ipdevice.gateways.led;

import com.jalsavik.aiocore.device.ipdevice.gateways.Gateway;
import com.jalsavik.aiocore.logger.LoggerFactory;
import com.jalsavik.aiocore.transmission.tcp.TcpClientFactory;
import com.jalsavik.aiocore.transmission.udp.UdpClient;
import com.jalsavik.aiocore.transmission.udp.UdpClientFactory;

/**
 * The gateway of the LED controller types ("dmx4all", "wifiled", "wifiled2"), reached over TCP or
 * UDP; nothing in the library sends commands through it.
 */
public class LEDController extends Gateway {

	protected UdpClient udpClient;

	public LEDController(TcpClientFactory tcpFactory, UdpClientFactory udpFactory, LoggerFactory loggerFactory) {
		// A null factory leaves that client null. No httpClient is ever set here, so Gateway's
		// HTTP helpers log and return null.
		if (tcpFactory != null) {
			tcpClient = tcpFactory.getTcpClient(TcpClientFactory.TcpClientType.DEFAULT);
		}
		if (udpFactory != null) {
			udpClient = udpFactory.getUdpClient(UdpClientFactory.UdpClientType.DEFAULT);
		}
		if (loggerFactory != null) {
			logger = loggerFactory.getLogger(LoggerFactory.LoggerType.DEFAULT, LEDController.class);
		}
	}
}
