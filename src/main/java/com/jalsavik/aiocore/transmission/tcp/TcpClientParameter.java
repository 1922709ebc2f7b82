/*
 * Timeout defaults in milliseconds; changing the non-final fields affects only TcpClientImpl
 * instances created afterwards.
 */
package com.jalsavik.aiocore.transmission.tcp;

public class TcpClientParameter {

	public static final int DEFAULT_TCP_CONNECT_TIMEOUT = 2000;
	public static final int DEFAULT_TCP_READ_TIMEOUT = 2000;
	
	public static int TCP_CONNECT_TIMEOUT = DEFAULT_TCP_CONNECT_TIMEOUT;
	public static int TCP_READ_TIMEOUT = DEFAULT_TCP_READ_TIMEOUT;
	
}
