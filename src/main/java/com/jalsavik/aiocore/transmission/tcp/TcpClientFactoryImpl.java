/*
 * Gives a new, unshared TcpClientImpl for DEFAULT on every call; the default branch returns null.
 */
package com.jalsavik.aiocore.transmission.tcp;

public class TcpClientFactoryImpl implements TcpClientFactory {

	@Override
	public TcpClient getTcpClient(TcpClientType requireType) {

		TcpClient client = null;
		switch (requireType) {
		case DEFAULT:
			client = new TcpClientImpl();

			break;

		default:
			break;
		}

		return client;
	}
}
