/*
 * IPCam variant whose snapshot request carries the login in the URL query rather than as HTTP
 * credentials. getImageAddress appends URL-encoded loginuse and loginpas parameters to
 * deviceInfo.imageUrl. captureImg then sends that URL through the inherited image request with
 * null user and password.
 */
package com.jalsavik.aiocore.device.ipdevice.httpdevice.cams;

import com.jalsavik.aiocore.logger.LoggerFactory;
import com.jalsavik.aiocore.transmission.http.HttpClient;
import com.jalsavik.aiocore.transmission.http.HttpClientFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class KonineCam extends IPCam
{

	public KonineCam(final HttpClientFactory httpFactory, final LoggerFactory loggerFactory)
	{
		super(httpFactory, loggerFactory);
	}
	
	
	@Override
	public byte[] captureImg()
	{
		final String strCtrlCmd = this.getImageAddress();
		// A null address ends the capture before any request is made.
		if(strCtrlCmd == null)
		{
			return null;
		}
		String usr = null;
		String psw = null;
		usr = this.user;
		psw = this.password;
		final boolean digestAuth = (this.getAuthTyep() != 1) && (this.getAuthTyep() != 0) ? true : false;
		// credentials are passed in the image url instead
		final byte[] img = this.sendHttpSynImageRequest(HttpClient.HttpRequestType.GET, strCtrlCmd, null, null, null, null, digestAuth);
		return img;
	}
	
	@Override
	public String getImageAddress()
	{
		if(this.ipAddress.trim().equals(""))
		{
			return null;
		}
		if(this.deviceInfo == null)
		{
			return null;
		}
		
		if(!this.isNotEmpty(this.port))
		{
			if(this.isNotEmpty(this.deviceInfo.controlPort))
			{
				this.port = this.deviceInfo.controlPort;
			}
			else
			{
				return null;
			}
		}
		
		if(this.isNotEmpty(this.deviceInfo.imageUrl))
		{
			String imgAddress = null;
			try
			{
				// Encoding stops characters such as & or spaces in the credentials from breaking
				// the query, and a null user or password becomes an empty value; for example, user
				// a b gives loginuse=a+b.
				imgAddress = String.format("http://%s:%s%s?loginuse=%s&loginpas=%s", this.ipAddress,this.port,this.deviceInfo.imageUrl,this.user==null?"":URLEncoder.encode(this.user, "UTF-8"),this.password==null?"":URLEncoder.encode(this.password, "UTF-8"));
			}
			catch (final UnsupportedEncodingException e)
			{
			}
			return imgAddress;
		}
		else
		{
			return null;
		}
	}
	
}
