/*
 * Gives a new SoapClientImpl for DEFAULT on every call; the default branch leaves the client null.
 */
package com.jalsavik.aiocore.transmission.soap;

public class SoapClientFactoryImpl implements SoapClientFactory {

	@Override
	public SoapClient getSoapClient(SoapClientType requireType) {

		SoapClient client = null;
		
		switch (requireType) {
			case DEFAULT:
				client = new SoapClientImpl();
				break;

			default:
				break;
		}
		
		return client;
	}
}
