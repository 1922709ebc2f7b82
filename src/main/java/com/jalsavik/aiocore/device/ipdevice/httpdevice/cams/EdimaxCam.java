/*
 * Edimax variant of GenericCam that only replaces the snapshot address, using a fixed
 * /jpg/image.jpg path on the configured address and port.
 */
package com.jalsavik.aiocore.device.ipdevice.httpdevice.cams;

import com.jalsavik.aiocore.logger.LoggerFactory;
import com.jalsavik.aiocore.transmission.http.HttpClientFactory;

public class EdimaxCam extends GenericCam
{

	private static final long serialVersionUID = 1L;

	public EdimaxCam(final HttpClientFactory httpFactory, final LoggerFactory loggerFactory)
	{
		super(httpFactory, loggerFactory);
	}
	
	@Override
	public String getImageAddress()
	{
		// Returns null instead of a malformed URL when either the port or the address is null or
		// empty; the port is checked first.
		if(this.port == null || this.port.equals(""))
		{
			return null;
		}
		
		if(this.ipAddress == null || this.ipAddress.equals(""))
		{
			return null;
		}
		
		String imgUrl = String.format("http://%s:%s/jpg/image.jpg", this.ipAddress,this.port);
		return imgUrl;
	}
	
}
