package de.dorvavan.java.services.httptransmission;

import java.io.IOException;
import java.net.InetAddress;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * HTTP client that reaches a gateway from a given local address, the one of the interface the
 * gateway was found on.
 */
public class GCTHttpclient {

	private static final int TIMEOUT = 5000;

	/** @return the body of the answer to a GET of the URL, sent from the local address */
	public byte[] sendGetRequest(String url, InetAddress localAddress) throws IOException {
		RequestConfig config = RequestConfig.custom().setLocalAddress(localAddress)
				.setConnectTimeout(TIMEOUT).setSocketTimeout(TIMEOUT).build();
		try (CloseableHttpClient client = HttpClients.custom().setDefaultRequestConfig(config).build();
				CloseableHttpResponse response = client.execute(new HttpGet(url))) {
			return EntityUtils.toByteArray(response.getEntity());
		}
	}
}
