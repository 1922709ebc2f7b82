/*
 * Wraps a SOAPRequest, so createNewSoapRequest must run first: until a request exists, every
 * setter and postMessage does nothing. postMessage stores the response that getStatusCode and
 * getResponse read.
 */
package com.jalsavik.aiocore.transmission.soap;

import org.cybergarage.soap.SOAPRequest;
import org.cybergarage.soap.SOAPResponse;

public class SoapClientImpl implements SoapClient {
	private SOAPRequest request;
	/**
	 * Null until postMessage runs; creating a new request does not clear it, so the previous
	 * response stays readable.
	 */
	private SOAPResponse resp;
	
	@Override
	public void createNewSoapRequest() {
		request = new SOAPRequest();
	}

	@Override
	public void setSOAPAction(String postScript) {
		if (request != null) {
			request.setSOAPAction(postScript);
		}
		
	}

	@Override
	public void setURI(String uri) {
		if (request != null) {
			request.setURI(uri);
		}
		
	}

	@Override
	public void setContentLength(int length) {
		if (request != null) {
			request.setContentLength(length);
		}
	}

	@Override
	public void setContent(String content) {
		if (request != null) {
			request.setContent(content);
		}
	}

	@Override
	public void postMessage(String IP, int Port) {
		if (request != null) {
			resp = request.postMessage(IP, Port);
		}
	}

	@Override
	public int getStatusCode() {
		if (resp != null) {
			return resp.getStatusCode();
		} else {
			// -1 means no response has been stored yet.
			return -1; 
		}
		
	}

	@Override
	public SOAPResponse getResponse() {
		return resp;
	}

}
