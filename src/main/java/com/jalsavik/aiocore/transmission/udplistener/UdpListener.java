package com.jalsavik.aiocore.transmission.udplistener;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

/**
 * UDP监听器<br>
 * 
 * 
 */
public interface UdpListener {
    /**
     * 是否运行
     * @return 是否运行
     */
	boolean isRunnging();

    /**
     * 服务端口
     * @return 端口
     */
	int getPort();

    /**
     * 本地地址
     * @return  本地地址
     */
    InetAddress getLocalAddress();

    /**
     * 设置监听的超时时间
     * @param timeout 超时时间
     */
    void setListenerTimeout(int timeout);

    /**
     * 加入UDP监听回调
     * @param udpListenerCallback UDP监听回调
     */
	void addUdpListenerCallback(UdpListenerCallback udpListenerCallback);

    /**
     * 移除UDP监听回调
     * @param udpListenerCallback UDP监听回调
     */
    void removeUdpListenerCallback(UdpListenerCallback udpListenerCallback);

    /**
     * 开启UDP监听
     * @return 是否启动成功
     * @throws IOException
     * @see DatagramSocket#DatagramSocket(int)
     * @see DatagramSocket#setReuseAddress(boolean)
     * @see DatagramSocket#setBroadcast(boolean)
     * @see MulticastSocket#joinGroup(InetAddress)
     * @see DatagramSocket#receive(DatagramPacket)
     */
	boolean start() throws IOException;

    /**
     * 关闭UDP监听
     * @param force 是否强制关闭。强制关闭则立即关闭，否则只有在没有注册回调时才关闭
     * @see DatagramSocket#close()
     */
	void stop(boolean force);

    /**
     * 发送一个UDP数据包
     * @param packet udp数据包
     * @throws IOException
     */
	void sendDatagramPacket(DatagramPacket packet) throws IOException;

}
