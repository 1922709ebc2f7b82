package com.jalsavik.aiocore.transmission.udp;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * UDP客户端接口<br>
 * 
 * 
 */
public interface UdpClient {
	/**
	 * UDP默认读取超时时间
	 */
	public static final int DEFAULT_UDP_READ_TIMEOUT = 2000;

    /**
     * 设置UDP服务器ip
     * @param host ip(非null)
     */
    void setRemoteHost(String host);

    /**
     * 设置UDP服务器端口
     * @param port 端口
     */
    void setRemotePort(int port);

    /**
     * 设置UDP读取超时时间
     * @param timeout 超时时间
     */
    void setUdpReadTimeout(int timeout);

    /**
     * 发送数据包到UDP服务器
     * @param sendData 数据包
     * @throws IllegalArgumentException             端口超出范围时抛出
     * @throws SocketException                      创建套接字失败，或尝试连接到目标地址和端口时出现错误
     * @throws IOException
     * 
     */
    void sendRequest(byte[] sendData) throws IllegalArgumentException,
            SocketException, IOException;

    /**
     * 读取UDP服务器响应的数据包
     * @param receiveBufSize 数据包的缓存大小，即要接收的数据包大小
     * @return 读取的UDP服务器响应数据包
     * @throws NullPointerException
     * @throws SocketTimeoutException               超时等待过程中发送错误
     * @throws java.io.IOException
     * 
     */
    byte[] readResponse(int receiveBufSize) throws NullPointerException,
            SocketTimeoutException, IOException;

}
