package com.jalsavik.aiocore.transmission.udp;

/**
 * UDP客户端工厂<br>
 * 
 * 
 */
public interface UdpClientFactory {
    /**
     * UDP客户端类型
     * 
     * 
     */
    public enum UdpClientType {
	/**
	 * 默认的
	 */
	DEFAULT
    }

    /**
     * 取得UDP客户端，UdpClient可以为null
     * @param udpClientType udp客户端类型
     * @return 创建的UDP客户端
     */
    UdpClient getUdpClient(UdpClientType udpClientType);

}
