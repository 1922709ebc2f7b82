/*
 * Factory contract that picks a SOAP client implementation by type; DEFAULT is the only type.
 */
package com.jalsavik.aiocore.transmission.soap;

public interface SoapClientFactory {
	
	public enum SoapClientType {
		DEFAULT
	}
	
	public SoapClient getSoapClient(SoapClientType requireType);

}
