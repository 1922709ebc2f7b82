/*
 * Factory contract that picks a TCP client implementation by type; DEFAULT is the only type.
 */
package com.jalsavik.aiocore.transmission.tcp;

public interface TcpClientFactory {
	public enum TcpClientType{
		DEFAULT
	}
	
	public TcpClient getTcpClient(TcpClientType requireType); 
}
