/*
 * IPCam variant that reads snapshots as frames of an MJPEG stream instead of making separate
 * requests. The stream URL comes from deviceInfo.mjpegUrl. On first use captureImg opens an
 * MjpegClient through the factory, keeps it in mIn and returns one frame per call. stopCaptureImg
 * releases httpClient and clears mIn, so the next capture opens a new stream.
 */
package com.jalsavik.aiocore.device.ipdevice.httpdevice.cams;

import com.jalsavik.aiocore.logger.LoggerFactory;
import com.jalsavik.aiocore.transmission.http.HttpClientFactory;
import com.jalsavik.aiocore.transmission.mjpeg.MjpegClient;
import com.jalsavik.aiocore.transmission.mjpeg.MjpegClientFactory;

import java.io.IOException;

public class MjpegCam extends IPCam
{
	/**
	 * Open stream, null until the first successful captureImg and again after stopCaptureImg.
	 */
	protected MjpegClient mIn;
	protected MjpegClientFactory mjpegFactory;
	
	public MjpegCam(final HttpClientFactory httpFactory, final LoggerFactory loggerFactory, final MjpegClientFactory mjpegFactory)
	{
		super(httpFactory, loggerFactory);
		if(mjpegFactory != null)
		{
			this.mjpegFactory = mjpegFactory;
		}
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
		
		if(this.isNotEmpty(this.deviceInfo.mjpegUrl))
		{
			final String imgAddress = String.format("http://%s:%s%s", this.ipAddress,this.port,this.deviceInfo.mjpegUrl);
			return imgAddress;
		}
		else
		{
			return null;
		}
	}

	public boolean prepareHttpConnection()
	{
		return true;
	}
	
	@Override
	public byte[] captureImg()
	{
		// the mjpeg stream is opened lazily on the first call and then read frame by frame
		if(this.mIn == null)
		{
			final String strCtrlCmd = this.getImageAddress();
			String usr = null;
			String psw = null;
			// Credentials go to the stream only for auth type 1, which IPCam returns; other types
			// connect with null user and password.
			if(this.getAuthTyep() == 1)
			{
				usr = this.user;
				psw = this.password;
			}
			// A null, empty or literal null address creates no client.
			if((strCtrlCmd == null) || (strCtrlCmd.equals("")) || (strCtrlCmd.equalsIgnoreCase("null")))
			{
				return null;
			}
			
			if(this.mjpegFactory != null)
			{
				this.mIn = this.mjpegFactory.getMjpegClient(strCtrlCmd, usr, psw, httpClient);
			}
		}
		// Still null when the address was unusable or no factory was supplied.
		if(this.mIn == null)
		{
			return null;
		}
		byte[] data = null;
		try
		{
			// An IOException is logged and null is returned; mIn is kept, so the next call reads
			// from the same stream.
			data = this.mIn.readMjpegFrameByte();
		}
		catch (final IOException e)
		{
			if(this.logger != null)
			{
				logger.error("mjpeg read jpeg error", e);
			}
		}
		
		return data;
	}

	public void stopCaptureImg()
	{
		this.httpClient.release();
		this.mIn = null;
	}
}
