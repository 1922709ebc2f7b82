/*
 * Runs one HTTP request on Apache HttpClient with the URL, method, headers, timeouts and
 * credentials held by HttpClientImpl, then keeps the status and the whole body in fields.
 * sendRequest must come before any getter, because the getters only read status and content, and
 * content is null until a request has been sent. Each send builds and closes its own client, so
 * nothing stays open between calls and release has nothing to free.
 */
package com.jalsavik.aiocore.transmission.http;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * HTTP client on Apache HttpClient. A user or password is answered to the server's challenge, so
 * digest authentication works as well as basic. The whole response is read in sendRequest.
 */
public class HttpApacheClientImpl extends HttpClientImpl implements HttpClient {

	/**
	 * Status of the last response; 0 until a request has been sent.
	 */
	private int status;
	private byte[] content;

	@Override
	public void release() {
	}

	@Override
	public void sendRequest(byte[] body) throws NullPointerException, IOException {
		HttpRequestBase request;
		// POST, PUT and HEAD get their own request type; GET and any other value are sent as GET.
		switch (requestType) {
		case POST:
			request = new HttpPost(url);
			break;
		case PUT:
			request = new HttpPut(url);
			break;
		case HEAD:
			request = new HttpHead(url);
			break;
		default:
			request = new HttpGet(url);
		}
		// Only POST and PUT can carry an entity, so a body given with GET or HEAD is dropped.
		if (body != null && request instanceof HttpEntityEnclosingRequestBase)
			((HttpEntityEnclosingRequestBase) request).setEntity(new ByteArrayEntity(body));
		if (properties != null) {
			for (Map.Entry<String, String> property : properties.entrySet())
				request.addHeader(property.getKey(), property.getValue());
		}
		request.setConfig(RequestConfig.custom().setConnectTimeout(connTimeout).setSocketTimeout(readTimeout).build());
		BasicCredentialsProvider credentials = new BasicCredentialsProvider();
		// Credentials are set only when the user or the password is non-empty; they hold for any
		// host and are given in answer to the server's challenge.
		if (!username.equals("") || !password.equals(""))
			credentials.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
		// try-with-resources closes the client only after the entity has been read fully into
		// content.
		try (CloseableHttpClient client = HttpClients.custom().setDefaultCredentialsProvider(credentials).build()) {
			HttpResponse response = client.execute(request);
			status = response.getStatusLine().getStatusCode();
			// A response with no entity, such as the one to HEAD, leaves an empty array rather
			// than null.
			content = response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
		}
	}

	@Override
	public int getResponseCode() throws NullPointerException, IOException {
		return status;
	}

	/**
	 * bufferSize is ignored. Each call returns a copy of the stored body, so a caller that changes
	 * it does not change what later calls return.
	 */
	@Override
	public byte[] getResponseBody(int bufferSize) throws NullPointerException, IOException {
		return content.clone();
	}

	@Override
	public byte[] getErrorResponse(int bufferSize) throws NullPointerException, IOException {
		// Success and error responses are stored alike, so this returns the same body as
		// getResponseBody.
		return content.clone();
	}

	@Override
	public InputStream getResponseInputStream() throws NullPointerException, IOException {
		return new ByteArrayInputStream(content);
	}

	@Override
	public InputStream getErrorResponseInputStream() throws NullPointerException, IOException {
		return new ByteArrayInputStream(content);
	}
}
