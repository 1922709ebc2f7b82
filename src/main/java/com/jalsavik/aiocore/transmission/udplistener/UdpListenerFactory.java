package com.jalsavik.aiocore.transmission.udplistener;

import com.jalsavik.aiocore.logger.LoggerFactory;

import java.net.InetAddress;
import java.util.concurrent.ExecutorService;

/**
 * UDP监听器工厂<br>
 * 
 * 
 */
public interface UdpListenerFactory {
    /**
     * UDP监听器类型
     * 
     * 
     */
    public enum UdpListenerType {
		/**
		 * 默认的
		 */
		DEFAULT;
	}

    /**
     * 获取UDP监听
     * @param loggerFactory 日志工厂
     * @param name 线程名字
     * @param port 端口
     * @param groupIP 多播地址
     * @param ipAddresses 可用ip地址
     * @return UDP监听
     */
	public UdpListener getUdpClient(LoggerFactory loggerFactory, String name, int port, InetAddress groupIP, InetAddress... ipAddresses);
	
	/**
	 * 获取UDP监听
	 * @param loggerFactory 日志工厂
	 * @param pool 线程池
	 * @param name 线程名字
	 * @param port 端口
	 * @param groupIP 多播地址
	 * @param ipAddresses 可用ip地址
	 * @return UDP监听
	 */
	public UdpListener getUdpClient(LoggerFactory loggerFactory, ExecutorService pool, String name, int port, InetAddress groupIP, InetAddress... ipAddresses);

}
