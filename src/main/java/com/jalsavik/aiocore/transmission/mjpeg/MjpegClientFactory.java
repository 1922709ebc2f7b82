/*
 * Builds MJPEG frame readers from a URI, credentials and an HTTP client.
 */
package com.jalsavik.aiocore.transmission.mjpeg;

import com.jalsavik.aiocore.transmission.http.HttpClient;

public interface MjpegClientFactory {
	
	public MjpegClient getMjpegClient(String uri, String usr, String psw, HttpClient httpClient) ;

}
