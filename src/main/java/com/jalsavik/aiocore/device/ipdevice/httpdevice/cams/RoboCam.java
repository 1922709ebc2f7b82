/*
 * Controls a pan/tilt camera whose protocol depends on this.version. Version 2 puts a move keyword
 * in the ptctl.cgi query, while version 1 posts a form body, built by buildBody, to
 * PANTILTCONTROL.CGI. Each move calls performOperation, which gets the URL from getControlCommand
 * and sends a POST with the stored credentials. Any other version makes every move return false,
 * snapshot paths also differ by version, and power switching always reports false.
 */
package com.jalsavik.aiocore.device.ipdevice.httpdevice.cams;

import com.jalsavik.aiocore.logger.LoggerFactory;
import com.jalsavik.aiocore.transmission.http.HttpClient;
import com.jalsavik.aiocore.transmission.http.HttpClientFactory;

public class RoboCam extends Cam
{
	private static final long serialVersionUID = 1L;

	public RoboCam(final HttpClientFactory httpFactory, final LoggerFactory loggerFactory)
	{
		super(httpFactory, loggerFactory);
	}

	@Override
	public int getAuthTyep()
	{
		return 1;
	}

	@Override
	protected String getControlCommand(final String command)
	{
		// ipAddress must be non-null; a blank address gives a null URL.
		if(this.ipAddress.trim().equals(""))
		{
			return null;
		}
		String url = null;
		//e.g. http://<ip>:<port>/users/ptctl.cgi?move=h
		if("2".equals(this.version))
		{
			url = String.format("http://%s:%s/users/ptctl.cgi?move=%s", this.ipAddress,this.port, command);
		}
		else if("1".equals(this.version))
		{
			//version 1 takes the move in the post body
			url = String.format("http://%s:%s/PANTILTCONTROL.CGI", this.ipAddress,this.port);
		}
		// Null for any version other than 1 or 2, and for a blank address.
		return url;
	}

	@Override
	public String getImageAddress()
	{
		// Any version other than 2, including null, gets the version 1 path IMAGE.JPG.
		if("2".equals(this.version))
		{
			return String.format("http://%s:%s/cgi/jpg/image.cgi", this.ipAddress,this.port);
		}
		else
		{
			return String.format("http://%s:%s/IMAGE.JPG", this.ipAddress,this.port);
		}
	}

	@Override
	public boolean backHome()
	{
		if("2".equals(this.version))
		{
			return this.performOperation("h", null);
		}
		else if("1".equals(this.version))
		{
			// Version 1 selects the action by its PanTiltSingleMove code; these methods use 1 up,
			// 3 left, 4 home, 5 right and 7 down.
			final String body = this.buildBody("4");
			return this.performOperation(null, body);
		}
		
		return false;
	}

	@Override
	public boolean turnDown()
	{
		if("2".equals(this.version))
		{
			return this.performOperation("down", null);
		}
		else if("1".equals(this.version))
		{
			final String body = this.buildBody("7");
			return this.performOperation(null, body);
		}
		return false;
	}

	@Override
	public boolean turnLeft()
	{
		if("2".equals(this.version))
		{
			return this.performOperation("left", null);
		}
		else if("1".equals(this.version))
		{
			final String body = this.buildBody("3");
			return this.performOperation(null, body);
		}
		
		return false;
	}

	@Override
	public boolean turnRight()
	{
		if("2".equals(this.version))
		{
			return this.performOperation("right", null);
		}
		else if("1".equals(this.version))
		{
			final String body = this.buildBody("5");
			return this.performOperation(null, body);
		}
		
		return false;
	}

	@Override
	public boolean turnUp()
	{
		if("2".equals(this.version))
		{
			return this.performOperation("up", null);
		}
		else if("1".equals(this.version))
		{
			final String body = this.buildBody("1");
			return this.performOperation(null, body);
		}
		
		return false;
	}

	@Override
	public boolean switchOff()
	{
		return false;
	}

	@Override
	public boolean switchOn()
	{
		return false;
	}

	private boolean performOperation(final String key, final String body)
	{
		final String url = this.getControlCommand(key);
		// The request is always a POST, even for version 2, where the move is in the URL and the
		// body is null; credentials are sent without digest.
		final boolean success = this.sendHttpRequestIgnoreResponse(HttpClient.HttpRequestType.POST, url, body == null ? null : body.getBytes(),this.user, this.password, null, false);
		if(success)
		{
			return true;
		}
		else return false;
	}
	
	//PanSingleMoveDegree=1&TiltSingleMoveDegree=1&PanTiltSingleMove=3
	private String buildBody(final String cmd)
	{
		// Both degree fields are fixed at 1 and only the move code varies; for cmd 7 the body is
		// PanSingleMoveDegree=1&TiltSingleMoveDegree=1&PanTiltSingleMove=7.
		StringBuilder sbBody = new StringBuilder();
		sbBody.append("PanSingleMoveDegree=");
		sbBody.append("1");
		sbBody.append("&");
		
		sbBody.append("TiltSingleMoveDegree=");
		sbBody.append("1");
		sbBody.append("&");
		
		sbBody.append("PanTiltSingleMove=");
		sbBody.append(cmd);
		
		return sbBody.toString();
	}
	
}
