package com.jalsavik.aiocore.transmission.http;

/**
 * Hands out a new client of the asked type. DEFAULT is the HttpURLConnection client; APACHE
 * answers digest challenges and sends PUT.
 */
public class HttpClientFactoryImpl implements HttpClientFactory {

	public HttpClient getHttpClient(HttpClientType type) {
		// A null type throws NullPointerException; each call returns a new client, never a shared
		// one.
		switch (type) {
		case APACHE:
			return new HttpApacheClientImpl();
		case HTTPSOCKET:
			return new HttpSocketClientImpl(null);
		default:
			return new HttpURLConnClientImpl(null);
		}
	}
}
