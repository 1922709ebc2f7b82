/*
 * Sends HTTP requests through java.net.HttpURLConnection. sendRequest opens a fresh connection
 * from the inherited settings, applies timeouts, headers and Basic credentials, and writes any
 * body. The response code and body are then read from that same urlConn, which stays set until
 * release disconnects it. The in field holds the response stream between calls: sendRequest clears
 * it, the body reader closes and clears it, and the stream getters open it on demand.
 */
package com.jalsavik.aiocore.transmission.http;

import com.jalsavik.aiocore.logger.Logger;
import com.jalsavik.aiocore.utils.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class HttpURLConnClientImpl extends HttpClientImpl implements HttpClient
{
	protected HttpURLConnection urlConn;
	protected OutputStream os;
	protected InputStream in;
	protected Logger logger;

	public HttpURLConnClientImpl(Map<String, String> default_params) {
	     // The map is kept by reference, so addRequestProperty writes into the caller's map when
	     // one is passed.
	     this.properties = default_params;
	}
	
	public void setLogger(Logger logger) {
		this.logger = logger;
	}



	/**
	 * As in the base class, null becomes "". Digest auth is always turned off.
	 */
	@Override
	public void setUsrPsw(String _username, String _password, boolean _isDigestAuth)
	{
		username = (_username==null)?"":_username;
		password = (_password==null)?"":_password;
		isDigestAuth = false;
	}

	/**
	 * After this, urlConn is null and any getter throws NullPointerException until the next
	 * sendRequest.
	 */
	@Override
	public void release() {
		if(urlConn!=null)
		{
			urlConn.disconnect();
			urlConn = null;
		}
		
	}

	@Override
	public void sendRequest(byte[] body) throws NullPointerException, IOException {
		try
		{
			// in is reset so that getResponseInputStream opens this new connection's stream rather
			// than returning one from an earlier request.
			URL url = new URL(this.url);
			in = null;
			urlConn = (HttpURLConnection) url.openConnection();
			urlConn.setUseCaches(false);

			// Timeouts are in milliseconds, and a non-positive field falls back to 8000.
			if(connTimeout>0)
				urlConn.setConnectTimeout(connTimeout);
			else
				urlConn.setConnectTimeout(8000);
			
			if(readTimeout>0)
			{
				urlConn.setReadTimeout(readTimeout);
			}
			else
				urlConn.setReadTimeout(8000);
			// HttpURLConnection requires output to be enabled before getOutputStream can be used
			// below.
			if (requestType == HttpRequestType.POST)
				urlConn.setDoOutput(true);

			if (properties != null)
			{
				Set<Entry<String, String>> set = properties.entrySet();
				Iterator<Entry<String, String>> it = set.iterator();
				while (it.hasNext())
				{
					Map.Entry<String, String> pairs = it.next();
					urlConn.addRequestProperty(pairs.getKey(), pairs.getValue());
				}

			}

			// Basic auth is added whenever a username or password is set, since setUsrPsw here
			// always turns digest off.
			if (!username.equals("") || !password.equals(""))
			{

				String strAuth = username + ":" + password;
				urlConn.addRequestProperty("Authorization", "Basic " + Base64.encodeToString(strAuth.getBytes("UTF-8"), false));

			}

			if (body != null)
			{
				os = urlConn.getOutputStream();
				os.write(body);
				os.flush();
			}
			

		}
		finally
		{
			// The body stream is closed even when the write fails, close errors are swallowed so
			// they do not replace the original exception, and os is cleared for the next request.
			try{
				if(os!=null)
				os.close();
			}catch (IOException e)
			{
				
			}
			finally{
				os = null;
			}
		}
	}

	@Override
	public int getResponseCode() throws NullPointerException, IOException {
		// HttpURLConnection connects if needed and blocks until the status line arrives.
		return urlConn.getResponseCode();
	}

	@Override
	public byte[] getResponseBody(int bufferSize) throws NullPointerException, IOException {
		in = urlConn.getInputStream();
		// bufferSize is only the read chunk size, and values below 1 become 1, so 0 reads one byte
		// at a time.
		if (bufferSize <= 0)
			bufferSize = 1;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		try {
			byte[] data = new byte[bufferSize];
			int nRead;
			while ((nRead = in.read(data, 0, data.length)) != -1) {
			  buffer.write(data, 0, nRead);
			}
			buffer.flush();
			return buffer.toByteArray();
		}catch(SocketTimeoutException e)
		{
			// On a read timeout, the bytes already received are returned as a partial body; if
			// none arrived, the timeout is rethrown.
			if(buffer!=null&&buffer.size()>0)
			{
				if (logger != null)
					logger.debug("read response from " + urlConn.getURL().toString() + " timeout with response body :" + new String(buffer.toByteArray()), e);
				return buffer.toByteArray();
			}
			else
			{
				if(logger!=null)
					logger.debug("read response from " + urlConn.getURL().toString() + " timeout" , e);
				throw e;
			}
		}
		finally{
			// Both streams are closed and in is cleared, so a later getResponseInputStream asks
			// the connection for its stream again.
			try{
				if(buffer!=null)
				{
					buffer.close();
				}
			}
			catch (IOException e)
			{
				
			}
			finally{
				buffer = null;
			}
			
			try{
				if(in!=null)
				in.close();
			}catch (IOException e)
			{
				
			}
			finally{
				in = null;
			}
		}
	}

	/**
	 * Reads the error body in chunks, with the same rule for partial results on a read timeout as
	 * getResponseBody.
	 */
	@Override
	public byte[] getErrorResponse(int bufferSize) throws NullPointerException, IOException {
		in = urlConn.getErrorStream();
		// No error body, or no error at all: there is nothing to read.
		if (in == null)
			return new byte[0];
		if (bufferSize <= 0)
			bufferSize = 1;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		try {
			byte[] data = new byte[bufferSize];
			int nRead;
			while ((nRead = in.read(data, 0, data.length)) != -1) {
			  buffer.write(data, 0, nRead);
			}
			buffer.flush();
			return buffer.toByteArray();
		}catch(SocketTimeoutException e)
		{
			if(buffer!=null&&buffer.size()>0)
			{
				if (logger != null)
					logger.debug("read error response from " + urlConn.getURL().toString() + " timeout with response body :" + new String(buffer.toByteArray()), e);
				return buffer.toByteArray();
			}
			else
			{
				if(logger!=null)
					logger.debug("read error response from " + urlConn.getURL().toString() + " timeout" , e);
				throw e;
			}
		}
		finally{
			if(buffer!=null)
			{
				buffer.close();
				buffer = null;
			}
		}
	}

	
	/**
	 * Returns the held stream if there is one; otherwise it opens the connection's input stream
	 * and keeps it in in, so repeated calls return the same stream until in is cleared.
	 */
	@Override
	public InputStream getResponseInputStream() throws NullPointerException, IOException {


		if (in == null)
		{
			in = urlConn.getInputStream();
		}

		return in;
	}

	@Override
	public InputStream getErrorResponseInputStream() throws NullPointerException, IOException {
		
		
		if (in == null)
		{
			in = urlConn.getErrorStream();
		}
		
		return in;
	}

}
