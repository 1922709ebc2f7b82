/*
 * One HTTP exchange: the setters fix the URL, method, timeouts, headers and credentials,
 * sendRequest performs the request with an optional body, and the getters then read the status and
 * body of that response. release frees whatever the implementation holds.
 */
package com.jalsavik.aiocore.transmission.http;

import java.io.IOException;
import java.io.InputStream;

/**
 * One HTTP request and its response. Set the request up, send it, then read the response.
 */
public interface HttpClient {

	public static enum HttpRequestType {
		GET, POST, HEAD, PUT
	}

	void setUrl(String url);

	void setRequestMethod(HttpRequestType requestType);

	void setHttpConnTimeout(int connTimeout);

	void setHttpReadTimeout(int readTimeout);

	void addRequestProperty(String key, String val);

	void setUsrPsw(String username, String password, boolean isDigestAuth);

	void release();

	void sendRequest(byte[] body) throws NullPointerException, IOException;

	int getResponseCode() throws NullPointerException, IOException;

	/**
	 * bufferSize is a read size that an implementation may use or ignore.
	 */
	byte[] getResponseBody(int bufferSize) throws NullPointerException, IOException;

	byte[] getErrorResponse(int bufferSize) throws NullPointerException, IOException;

	InputStream getResponseInputStream() throws NullPointerException, IOException;

	InputStream getErrorResponseInputStream() throws NullPointerException, IOException;
}
