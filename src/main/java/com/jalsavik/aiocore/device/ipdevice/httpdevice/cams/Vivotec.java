package com.jalsavik.aiocore.device.ipdevice.httpdevice.cams;

import com.jalsavik.aiocore.logger.LoggerFactory;
import com.jalsavik.aiocore.transmission.http.HttpClientFactory;

/**
 * A camera with a snapshot at the camera's viewer CGI and no moves.
 */
public class Vivotec extends GenericCam
{

	public Vivotec(final HttpClientFactory httpFactory, final LoggerFactory loggerFactory)
	{
		super(httpFactory, loggerFactory);
	}

	@Override
	public String getImageAddress()
	{
		// A null or empty IP address gives no address at all; the port is not checked.
		if(this.ipAddress == null || this.ipAddress.equals(""))
		{
			return null;
		}
		return String.format("http://%s:%s/cgi-bin/viewer/video.jpg", this.ipAddress,this.port);
	}

}
