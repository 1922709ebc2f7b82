package com.jalsavik.aiocore.device.ipdevice.tcpdevice;

import com.jalsavik.aiocore.logger.LoggerFactory;
import com.jalsavik.aiocore.transmission.tcp.TcpClientFactory;

/**
 * LG AV receiver: the code is sent as the tcpType of its device info says.
 */
public class LGAV extends TcpDevice {

	/**
	 * Adds nothing to TcpDevice; sending is left entirely to it.
	 */
	public LGAV(TcpClientFactory tcpFactory, LoggerFactory loggerFactory) {
		super(tcpFactory, loggerFactory);
	}
}
