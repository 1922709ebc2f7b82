/*
 * Contract for building one SOAP request through setters, posting it to a host and port, then
 * reading its status and response.
 */
package com.jalsavik.aiocore.transmission.soap;

import org.cybergarage.soap.SOAPResponse;

public interface SoapClient {

	public void createNewSoapRequest();
	
	public void setSOAPAction(String postScript);
	
	public void setURI(String uri);
	
	public void setContentLength(int length);
	
	public void setContent(String content);
	
	public void postMessage(String IP, int Port);
	
	public int getStatusCode();
	
	public SOAPResponse getResponse();
}
