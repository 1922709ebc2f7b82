/*
 * Singleton factory that caches one UdpListener per port in a concurrent map. The first request
 * for a port builds a UdpListenerImpl and stores it. Later requests for that port return the
 * cached listener, whatever logger, pool, name, group or addresses they pass.
 */
package com.jalsavik.aiocore.transmission.udplistener;

import com.jalsavik.aiocore.logger.LoggerFactory;

import java.net.InetAddress;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

/**
 * UDP监听工厂实现<br>
 * 
 * 
 */
public class UdpListenerFactoryImpl implements UdpListenerFactory {
    /**
     * 唯一实例
     */
    private static UdpListenerFactoryImpl instance = new UdpListenerFactoryImpl();

    /**
     * 私有构造方法
     */
    private UdpListenerFactoryImpl() {
		// 单例，不允许外部构造
    }

    /**
     * 获取实例方法
     * @return UDP监听工厂实现唯一实例
     */
    public static UdpListenerFactoryImpl getInstance() {
		return instance;
    }

    /**
     * 保存的监听列表
     */
    private ConcurrentHashMap<Integer, UdpListener> serverList = new ConcurrentHashMap<Integer, UdpListener>();

    /**
     * @see UdpListenerFactory#getUdpClient(LoggerFactory, String, int, InetAddress, InetAddress...)
     */
    public UdpListener getUdpClient(LoggerFactory loggerFactory, String name, int port, InetAddress groupIP, InetAddress... ipAddresses) {
        // A null pool makes the listener create its own cached thread pool.
        return getUdpClient(loggerFactory, null, name, port, groupIP, ipAddresses);
    }

    /**
     * @see UdpListenerFactory#getUdpClient(LoggerFactory, ExecutorService, String, int, InetAddress, InetAddress...)
     */
    public UdpListener getUdpClient(LoggerFactory loggerFactory, ExecutorService pool, String name, int port, InetAddress groupIP, InetAddress... ipAddresses) {

		UdpListener listener = serverList.get(port);
		// 如果UDP链接监听器不为null，那么就直接返回
		if (listener != null) {
			return listener;
		}
	
		// 否则新建一个链接
		listener = new UdpListenerImpl(loggerFactory, pool, name, port, groupIP, ipAddresses);
	
		// If the constructor throws, for a null name or a port of zero or below, nothing is cached
		// for that port.
		if (listener != null) {
			serverList.put(port, listener);
		}
		return listener;
    }
}
