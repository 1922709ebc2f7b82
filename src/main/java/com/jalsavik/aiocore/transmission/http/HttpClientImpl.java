/*
 * Holds the request settings shared by the HTTP clients: URL, method, credentials, headers and
 * timeouts. Setters only store values, and subclasses read the protected fields when they send.
 */
package com.jalsavik.aiocore.transmission.http;

import java.util.HashMap;
import java.util.Map;

public abstract class HttpClientImpl implements HttpClient {
	
	protected String url;
	protected HttpRequestType requestType;
	protected String username="";
	protected String password="";
	protected Map<String,String> properties;
	protected int connTimeout=8000;
	protected int readTimeout=8000;
	protected boolean isDigestAuth=false;
	
	public void setUrl(String _url) {
		url = _url;	
	}

	public void setRequestMethod(HttpRequestType _requestType) {
		requestType = _requestType;
	}
	
	public void setHttpConnTimeout(int _connTimeout)
	{
		// A zero or negative value is ignored, so the 8000 ms default or the earlier value stays.
		if(_connTimeout>0)
			connTimeout = _connTimeout;
	}
	
	public void setHttpReadTimeout(int _readTimeout)
	{
		if(_readTimeout>0)
			readTimeout = _readTimeout;
	}
	
	public void addRequestProperty(String key, String val)
	{
		// Null or empty keys and values are dropped, the map is created on first use, and a
		// repeated key keeps only its latest value.
		if(key==null||val==null||key.equals("")||val.equals(""))
		{
			return;
		}
		if(properties==null)
		{
			properties = new HashMap<String,String>();
		}
		String preVal = properties.get(key);
		if(preVal!=null)
		{
			properties.remove(key);
		}
		properties.put(key, val);
	}
	
	public void setUsrPsw(String _username, String _password, boolean _isDigestAuth)
	{
		// Null credentials become empty strings, so senders can compare them with equals without a
		// null check.
		username = (_username==null)?"":_username;
		password = (_password==null)?"":_password;
		isDigestAuth = _isDigestAuth;
	}
}
