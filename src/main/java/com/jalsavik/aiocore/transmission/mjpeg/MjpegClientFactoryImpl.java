/*
 * Opens the stream through MjpegClientImpl.read, which sends a GET with four-second timeouts; the
 * result is null on a status above 400 or an I/O failure.
 */
package com.jalsavik.aiocore.transmission.mjpeg;

import com.jalsavik.aiocore.transmission.http.HttpClient;

public class MjpegClientFactoryImpl implements MjpegClientFactory {

	@Override
	public MjpegClient getMjpegClient(String uri, String usr, String psw, HttpClient httpClient) {

		MjpegClient client = null;
		client = MjpegClientImpl.read(uri, usr, psw, httpClient);

		return client;
	}

}
