/*
 * Maps a client type to a new UdpClientImpl; DEFAULT is the only handled case, and any other value
 * leaves the returned client null.
 */
package com.jalsavik.aiocore.transmission.udp;

/**
 * UDP客户端工厂实现<br>
 * 
 * 
 */
public class UdpClientFactoryImpl implements UdpClientFactory {
    /**
     * 创建UDP客户端
     * @param udpClientType udp客户端类型
     * @return UDP客户端链接
     */
    public UdpClient getUdpClient(UdpClientType udpClientType) {
		UdpClient udpClient = null;
		// 目前只支持UDP客户端
		switch (udpClientType) {
		// 默认的
			case DEFAULT:
				udpClient = new UdpClientImpl();
				break;
			default:
				break;
		}
		return udpClient;
    }

}
