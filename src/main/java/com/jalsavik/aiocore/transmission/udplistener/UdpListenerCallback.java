package com.jalsavik.aiocore.transmission.udplistener;

import java.net.DatagramPacket;

/**
 * UDP监听回调
 * 
 * 
 */
public interface UdpListenerCallback {
    /**
     * 当收到一个数据包时
     * @param packet 收到的数据包
     */
	void onReceiveDataPacket(DatagramPacket packet);
}
