/*
 * Listens on one UDP port through a MulticastSocket and hands each received datagram to the
 * registered callbacks on a thread pool. The constructor validates its arguments and fills in a
 * default group and pool. start opens the socket, joins the group and runs ListenerRunnable on a
 * daemon thread, which loops on receive until the shared running flag clears or the socket closes.
 * stop clears the flag and closes the socket. sendDatagramPacket sends through the listening
 * socket, or from a temporary socket bound to a local address matching the destination's prefix.
 */
package com.jalsavik.aiocore.transmission.udplistener;

import com.jalsavik.aiocore.logger.Logger;
import com.jalsavik.aiocore.logger.LoggerFactory;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * UDP监听实现<br>
 * 
 * 
 */
public class UdpListenerImpl implements UdpListener, ThreadFactory {
	/**
	 * 默认多播地址
	 */
	private static final String DEFAULT_MULTICAST_GROUP = "239.255.255.250";
	/**
	 * 默认接收等待时间
	 */
	private static final int DEFAULT_UPD_SO_TIMEOUT = 0;
	/**
	 * 日志
	 */
	private static Logger logger;
	
	/**
	 * 服务名
	 */
	private String name;
	
	/**
	 * 服务端口
	 */
	private int port;
	
	/**
	 * udp组ip
	 */
	private InetAddress groupIP;
	
	/**
	 * 可用的Ip地址
	 */
	private InetAddress[] ipAddresses;
	
	/**
	 * 等待超时时间
	 */
	private int udpTimeout = DEFAULT_UPD_SO_TIMEOUT;

	/**
	 * UDP 接收器
	 */
	private ListenerRunnable listenerRunnable;
	
	/**
	 * UDP Socket
	 */
	private MulticastSocket udpSocket;
	
	/**
	 * 线程池
	 */
	private ExecutorService pool;
	
	/**
	 * 是否在运行
	 */
	private AtomicBoolean running = new AtomicBoolean(false);
	
	/**
	 * 回调
	 */
	private CopyOnWriteArrayList<UdpListenerCallback> callbacks;
	
    /**
     * 构造方法
     * @param loggerFactory 日志工厂
     * @param name 名字
     * @param port 端口
     * @param groupIP 多播ip地址
     * @param ipAddresses 可用ip地址
     */
	public UdpListenerImpl(LoggerFactory loggerFactory, String name, int port, InetAddress groupIP, InetAddress... ipAddresses) {
		this(loggerFactory, null, name, port, groupIP, ipAddresses);
	}

    /**
     * 构造方法
     * @param loggerFactory 日志工厂
     * @param pool 线程池
     * @param name 线程名字
     * @param port 端口
     * @param groupIP 多播ip地址
     * @param ipAddresses 可用ip地址
     */
    public UdpListenerImpl(LoggerFactory loggerFactory, ExecutorService pool, String name, int port, InetAddress groupIP, InetAddress... ipAddresses) {
    	// The logger field is static, so each instance built with a logger factory replaces the
    	// logger shared by all instances; a null factory keeps the previous one, which may be
    	// null.
    	if (loggerFactory != null) {
    		logger = loggerFactory.getLogger(LoggerFactory.LoggerType.DEFAULT, UdpListenerImpl.class);
    	}
    	
    	if (name == null) {
    		NullPointerException e = new NullPointerException("argument name is null");
    		e.fillInStackTrace();
    		if (logger != null) {
    			logger.warn("argument name is null", e);
    		}
			throw e;
    	}
	
    	// Port 0 and negative ports are rejected here; ports above 65535 pass and fail only when
    	// start creates the socket.
    	if (port <= 0) {
    		IllegalArgumentException e = new IllegalArgumentException("argument port=" + port + " is invalid");
    		e.fillInStackTrace();
    		if (logger != null) {
    			logger.warn("argument port=" + port + " is invalid", e);
    		}
    		throw e;
    	}
	
    	// 如果 groupIP 为null
    	if (groupIP == null) {
    		// If the default group cannot be resolved, the failure is only logged and groupIP
    		// stays null, so start skips joining a group.
    		try {
    			groupIP = InetAddress.getByName(DEFAULT_MULTICAST_GROUP);
    		} catch (UnknownHostException e) {
    			if (logger != null) {
    				logger.warn("can not build group inetaddress: " + DEFAULT_MULTICAST_GROUP, e);
    			}
    		}
    	}
	
    	this.name = name;
    	this.port = port;
    	this.groupIP = groupIP;
    	// A null or empty array makes sendDatagramPacket always send through the listening socket.
    	this.ipAddresses = ipAddresses;
    	callbacks = new CopyOnWriteArrayList<UdpListenerCallback>();
    	if (pool == null) {
    		// This instance is the pool's ThreadFactory, so callback threads carry this listener's
    		// name and port.
    		this.pool = Executors.newCachedThreadPool(this);
    	} else {
    		this.pool = pool;
    	}
    }

    /**
     * @see UdpListener#isRunnging()
     */
    public boolean isRunnging() {
    	return running.get();
    }
    
    /**
     * @see UdpListener#getPort()
     */
    public int getPort() {
        return port;
    }

    /**
     * 本地地址
     * @return  本地地址
     */
    public InetAddress getLocalAddress() {
    	if (udpSocket != null) {
    		return udpSocket.getLocalAddress();
    	}
    	return null;
    }
    
    /**
     * @see UdpListener#setListenerTimeout(int)
     */
    public void setListenerTimeout(int timeout) {
	    // Zero is accepted and means block without limit, while negative values are ignored; the
	    // value applies at the next start and to each temporary send socket.
	    if (timeout >= 0) {
	    	udpTimeout = timeout;
	    }
    }

    /**
     * @see UdpListener#addUdpListenerCallback(UdpListenerCallback)
     */
    public void addUdpListenerCallback(UdpListenerCallback callback) {
		// Null and duplicate callbacks are skipped; the copy-on-write list lets the receive thread
		// iterate a snapshot while callbacks change.
		if (callback != null && !callbacks.contains(callback)) {
			callbacks.add(callback);			
		}
    }

    /**
     * @see UdpListener#removeUdpListenerCallback(UdpListenerCallback)
     */
    public void removeUdpListenerCallback(UdpListenerCallback callback) {
		if (callback != null) {
			if (callbacks.contains(callback)) {
				callbacks.remove(callback);
			}
		}
    }
    
    /**
     * @see UdpListener#start()
     */
    public boolean start() throws IOException{
		// A start while already running returns true without opening another socket; after stop, a
		// new socket and thread are created.
		if(running.get()) {
			return true;
		}
	
		listenerRunnable = new ListenerRunnable();
	
		// 使用多播建立socket
		udpSocket = new MulticastSocket(port);
		// 地址重用
		udpSocket.setReuseAddress(true);
		// 广播
		udpSocket.setBroadcast(true);
		// With a timeout, receive periodically throws SocketTimeoutException, which the loop
		// swallows, so the thread rechecks running even without traffic.
		if (udpTimeout > 0) {
		    udpSocket.setSoTimeout(udpTimeout);
		}
	
		// 如果组地址不为null，那么就加入组
		if (groupIP != null){
		    udpSocket.joinGroup(groupIP);
		}
	
		// running must be set before the thread starts; otherwise its loop condition fails at once
		// and the thread closes the socket and exits.
		running.set(true);
	
		listenerRunnable.socket = udpSocket;
		Thread serverThread = new Thread(listenerRunnable, name + ":" + port);
		serverThread.setDaemon(true);
		serverThread.start();	
	
		return true;
    }

    /**
     * @see UdpListener#stop(boolean)
     */
    public void stop(boolean forceStop) {
		// Without force, the listener stays open while any callback is registered. For example,
		// with two callbacks, stop(false) does nothing until both are removed.
		if (running.get()) {
			if (forceStop) {
			    running.set(false);
			} else {
			    if (callbacks != null) {
	                if (callbacks.isEmpty()) {
	    				running.set(false);
	    			}
	    		}
    		}
			if (!running.get()) {
				// Closing the socket makes a blocked receive throw, so the loop thread exits even
				// with an unlimited timeout.
				udpSocket.close();
			}
		}
    }

    /**
     * 接收数据包的线程
     * 
     * 
     */
    private class ListenerRunnable implements Runnable {
        /**
         * 本线程使用的socket
         */
        private MulticastSocket socket;

        /**
         * @see Runnable#run()
         */
        public void run() {
    		// 如果一直运行，那一直接收数据包，交给监听器处理
    		while (running.get() && !socket.isClosed()) {
    			// Once stop has closed the socket, the IOException here ends the loop. Only an
    			// error on a still-open socket clears running and closes the socket itself.
    			try {
    				// 接收包体创建数据
    				byte[] buffer = new byte[2048];
					// A new buffer is used for each packet because callbacks read it later on pool
					// threads. Datagrams longer than 2048 bytes are truncated.
					DatagramPacket packet = new DatagramPacket(buffer,
						buffer.length);
					socket.receive(packet);
	
				// 接收到数据包后，交由监听器处理，这里用线程
				onReceiveDataPacket(packet);
				
    			} catch (SocketTimeoutException e) {
    			    // 超时后继续等待下一个数据包
    			} catch (IOException e) {
    				// 关闭socket运行状态
    				if (!socket.isClosed()) {
    					running.set(false);
    					socket.close();
    				}
    			}
    		}
    		
    		socket.close();
        }

    	/**
    	 * 将数据包交给所有注册的回调方法处理
    	 * @param packet
    	 */
    	private void onReceiveDataPacket(DatagramPacket packet) {
    		if (callbacks != null && !callbacks.isEmpty()) {
    			for (final UdpListenerCallback callback : callbacks) {
    				// Each callback gets its own pool task, so a slow callback does not delay the
    				// receive loop or the others; all of them share one packet object.
    				pool.submit(new Runnable() {
                        public void run() {
    	                    callback.onReceiveDataPacket(packet);                        
                        }
    				});
    			}
			}
    	}
    }

    /**
     * @see ThreadFactory#newThread(Runnable)
     */
    public Thread newThread(Runnable runnable) {
	    if (runnable != null) {
	    	Thread th = new Thread(runnable, "Process UDP DatagramPacket @"
	    		+ name + ":" + port);
	    	return th;
	    } else {
	    	return null;
	    }
    }

    /**
     * @see UdpListener#sendDatagramPacket(DatagramPacket)
     */
    public void sendDatagramPacket(DatagramPacket packet) throws IOException{
		if (packet == null) {
			NullPointerException e = new NullPointerException("packet is null");
    		e.fillInStackTrace();
    		if (logger != null) {
    			logger.warn("packet is null", e);
    		}
			throw e;
		} else {
		    if (udpSocket == null) {
		    	NullPointerException e = new NullPointerException("udpSocket is null");
	    		e.fillInStackTrace();
	    		if (logger != null) {
	    			logger.warn("udpSocket is null", e);
	    		}
	    		throw e;
		    }

		    InetAddress ipAddress = findSocketAddressInSameSubnet(ipAddresses, packet.getAddress());
		    // 目的地址不在任何可用ip的子网内（例如多播地址）时用监听socket发送，否则从同一子网的本地ip发送
		    if (ipAddress == null) {
		    	udpSocket.send(packet);
		    } else {
		    	// Binding the temporary socket to the chosen local address and the listener's port
		    	// makes the packet leave from that address and port.
		    	SocketAddress socketAddress = new InetSocketAddress(ipAddress, port);
		    	MulticastSocket socket = new MulticastSocket(socketAddress);
		    	try {
		    		socket.setSoTimeout(udpTimeout);
		    		socket.send(packet);
		    	} finally {
		    		socket.close();
		    	}
		    }
		}
    }

    /**
     * 找到相同子网下的ip地址，如果ipAddresses为null，或者没有同一子网的ip地址就返回null
     * @param ipAddresses   可用地址
     * @param dstAddress    目的地址
     * @return              可用地址
     */
    private static InetAddress findSocketAddressInSameSubnet(
    	    InetAddress[] ipAddresses, InetAddress dstAddress) {
	// 如果传入的地址为空或者地址数为零返回null
	if (ipAddresses == null || ipAddresses.length <= 0) {
	    return null;
	} else {
	    // 匹配的方式
	    for (InetAddress ipAddress : ipAddresses) {
		if (isInSameSubnet(ipAddress.getHostAddress(), dstAddress
	        .getHostAddress())) {
		    return ipAddress;
		}
	    }

	    return null;
	}
    }

    /**
     * 如果这两个ip地址在同一子网, 那么就返回true，否则返回false
     * @param ipAddress1   ip地址1
     * @param ipAddress2   ip地址2
     * @return 如果这两个ip地址在同一子网, 那么就返回true，否则返回false
     */
    private static boolean isInSameSubnet(String ipAddress1, String ipAddress2) {
        int index1 = ipAddress1.lastIndexOf(".");
        String section1 = ipAddress1.substring(0, index1 + 1);
        int index2 = ipAddress2.lastIndexOf(".");
        String section2 = ipAddress2.substring(0, index2 + 1);
	
        if (section1 == null || section2 == null) {
            return false;
        } else {
            return section1.equals(section2) ? true : false;
        }
    }
}
