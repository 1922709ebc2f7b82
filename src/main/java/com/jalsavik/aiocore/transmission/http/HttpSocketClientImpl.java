/*
 * Sends one HTTP request through the org.cybergarage HTTP classes and keeps the reply for later
 * reads. sendRequest builds the request from the inherited URL, method, headers and credentials,
 * posts it to the host and port taken from the URL, and stores the reply in rsp. Every getter
 * reads that stored reply, so they must follow a successful sendRequest.
 */
package com.jalsavik.aiocore.transmission.http;

import com.jalsavik.aiocore.utils.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.cybergarage.http.HTTPRequest;
import org.cybergarage.http.HTTPResponse;

public class HttpSocketClientImpl extends HttpClientImpl implements HttpClient
{
	/**
	 * Null until sendRequest succeeds, so any getter called before then throws
	 * NullPointerException.
	 */
	protected HTTPResponse rsp;

	public HttpSocketClientImpl(Map<String, String> default_params) {
	     // The map is kept by reference, so addRequestProperty writes into the caller's map when
	     // one is passed.
	     this.properties = default_params;
	}

	@Override
	@Deprecated
	public void release() {
	}

	@Override
	public void sendRequest(byte[] body) throws NullPointerException, IOException
	{
       HTTPRequest req = new HTTPRequest();

        // A null requestType makes this switch throw NullPointerException.
        switch (requestType)
        {
		case GET:
	        req.setMethod("GET");
			break;
		case POST:
			req.setMethod("POST");
			break;
		case HEAD:
			req.setMethod("HEAD");
			break;
		default:
			IOException e=new IOException("http request type: "+requestType.name()+" not supported");
			e.fillInStackTrace();
			throw e;
        }
        URL link = new URL(url);
        String host = link.getHost();
        int port = link.getPort();
        if(port<=0)
        	port=80;
		String path = link.getPath();
		// The slash is appended to the url field itself, so it stays for later requests on this
		// client.
		if(path.equals(""))
			url = url + "/";

		req.setURI(url, true);

		if (body != null)
		{
			req.setContentLength(body.length);
			req.setContent(body);
		}
		if (properties != null)
		{
			Set<Entry<String, String>> set = properties.entrySet();
			Iterator<Entry<String, String>> it = set.iterator();
			while (it.hasNext())
			{
				Map.Entry<String, String> pairs = it.next();
				req.setHeader(pairs.getKey(), pairs.getValue());
			}
		}
		// Only Basic auth is sent here, so when digest is asked for the password is not sent at
		// all. "user:pass" is UTF-8 encoded before Base64.
		if (!isDigestAuth && (!username.equals("") || !password.equals("")))
		{

			String strAuth = username + ":" + password;
			req.setHeader("Authorization", "Basic " + Base64.encodeToString(strAuth.getBytes("UTF-8"), false));

		}

		// The stack takes no timeout here, so connTimeout and readTimeout have no effect in this
		// client.
		rsp = req.post(host, port, false);

	}

	@Override
	public int getResponseCode() throws NullPointerException, IOException
	{
		return rsp.getStatusCode();
	}

	@Override
	public byte[] getResponseBody(int bufferSize) throws NullPointerException, IOException
	{
        return rsp.getContent();
	}

	@Override
	public byte[] getErrorResponse(int bufferSize) throws NullPointerException, IOException
	{
		// Returns the same content as getResponseBody, because this client keeps a single reply
		// and does not separate error bodies.
		return rsp.getContent();
	}

	@Override
	public InputStream getResponseInputStream() throws NullPointerException, IOException
	{
		return rsp.getContentInputStream();
	}

	@Override
	public InputStream getErrorResponseInputStream() throws NullPointerException, IOException
	{
		return rsp.getContentInputStream();
	}

}
