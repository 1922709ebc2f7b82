/*
 * Foscam FI8904 camera that fetches snapshots through digest-capable APACHE clients and finds out
 * on the first capture whether the camera needs credentials. The first captureImg call sends an
 * unauthenticated request. If that returns an image, challengeNoAuthSuccess records it and later
 * calls also omit credentials; otherwise every later call sends user and password.
 */
package com.jalsavik.aiocore.device.ipdevice.httpdevice.cams;

import com.jalsavik.aiocore.logger.LoggerFactory;
import com.jalsavik.aiocore.transmission.http.HttpClient;
import com.jalsavik.aiocore.transmission.http.HttpClientFactory;

public class FoscamFI8904 extends IPCam
{
	/**
	 * Set once the unauthenticated attempt has been made, so that attempt happens only once per
	 * instance.
	 */
	private boolean challengeNoAuth;
	/**
	 * True when the unauthenticated attempt returned an image; decides whether later captures send
	 * credentials.
	 */
	private boolean challengeNoAuthSuccess;
	
	public FoscamFI8904(final HttpClientFactory httpFactory, final LoggerFactory loggerFactory)
	{
		super(httpFactory, loggerFactory);
		// the clients were chosen by the parents before authType could be set
		this.authType = 2;
		if(httpFactory != null)
		{
			this.httpClient = httpFactory.getHttpClient(HttpClientFactory.HttpClientType.APACHE);
			this.imageClient = httpFactory.getHttpClient(HttpClientFactory.HttpClientType.APACHE);
		}
		this.challengeNoAuthSuccess = false;
		this.challengeNoAuth = false;
	}

	@Override
	public int getAuthTyep() 
	{
		return 2;
	}

	@Override
	public byte[] captureImg()
	{
		final String strCtrlCmd = this.getImageAddress();
		String usr = null;
		String psw = null;
		usr = this.user;
		psw = this.password;
		// getAuthTyep returns 2 in this class, so digestAuth evaluates to true.
		final boolean digestAuth = (this.getAuthTyep() != 1) && (this.getAuthTyep() != 0) ? true : false;
		byte[] img = null;
		// the first request is tried without credentials; if it works, credentials are never sent
		if(!challengeNoAuth)
		{
			if(this.logger != null)
			{
				logger.info("challenge with out authentification");
			}
			challengeNoAuth = true;
			img = this.sendHttpSynImageRequest(HttpClient.HttpRequestType.GET, strCtrlCmd, null, null, null, null, digestAuth);
			if(img != null)
			{
				if(this.logger != null)
				{
					logger.info("challenge with out authentification success");
				}
				challengeNoAuthSuccess = true;
				return img;
			}
			if(this.logger != null)
			{
				logger.info("challenge with out authentification fail");
			}
		}

		if(challengeNoAuthSuccess)
		{
			if(this.logger != null)
			{
				logger.info("send with out authentification");
			}
			img = this.sendHttpSynImageRequest(HttpClient.HttpRequestType.GET, strCtrlCmd, null, null, null, null, digestAuth);
		}
		else
		{
			if(this.logger != null)
			{
				logger.info("send with authentification");
			}
			// If the first attempt failed, including on a non-200 status or an I/O error, every
			// capture from then on carries the credentials.
			img = this.sendHttpSynImageRequest(HttpClient.HttpRequestType.GET, strCtrlCmd, null, usr, psw, null, digestAuth);
		}
		return img;
	}

}
