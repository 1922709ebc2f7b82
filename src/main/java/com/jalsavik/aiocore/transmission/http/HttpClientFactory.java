/*
 * Creates an HTTP client of the chosen implementation type.
 */
package com.jalsavik.aiocore.transmission.http;

public interface HttpClientFactory {
	public static enum HttpClientType
	{
		DEFAULT,
		HTTPURLCONN,
		APACHE,
		HTTPSOCKET
	}
	
	HttpClient getHttpClient(HttpClientType type);
}
