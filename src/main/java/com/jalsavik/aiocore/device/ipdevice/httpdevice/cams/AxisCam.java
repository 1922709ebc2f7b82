/*
 * Drives an Axis-style camera over HTTP. Each pan, tilt or home call passes a fixed move keyword
 * to performOperation, which builds a ptz.cgi URL through getControlCommand and sends it as a GET
 * whose response body is not read. Snapshots come from a fixed image.cgi path on the same address
 * and port, and power switching always reports false.
 */
package com.jalsavik.aiocore.device.ipdevice.httpdevice.cams;

import com.jalsavik.aiocore.logger.LoggerFactory;
import com.jalsavik.aiocore.transmission.http.HttpClient;
import com.jalsavik.aiocore.transmission.http.HttpClientFactory;

public class AxisCam extends Cam
{
	private static final long serialVersionUID = 1L;
	private static final String TURN_LEFT = "left";
	private static final String TURN_RIGHT = "right";
	private static final String TURN_UP = "up";
	private static final String TURN_DOWN = "down";
	private static final String BACK_HOME = "home";
	
	public AxisCam(final HttpClientFactory httpFactory, final LoggerFactory loggerFactory)
	{
		// Null is passed up to the parent and the APACHE client is assigned here instead; with a
		// null factory this constructor assigns no client.
		super(null, loggerFactory);
		if(httpFactory!=null)
		{
			this.httpClient = httpFactory.getHttpClient(HttpClientFactory.HttpClientType.APACHE);
		}
	}
	
	@Override
	public int getAuthTyep()
	{
		return 0;
	}

	@Override
	protected String getControlCommand(String command)
	{
		final String strCtrlCmd = String.format("http://%s:%s/axis-cgi/com/ptz.cgi?camera=1&move=%s", this.ipAddress, this.port, command);
		return strCtrlCmd;
	}
	
	@Override
	public String getImageAddress()
	{
		final String strImageAddr = String.format("http://%s:%s/axis-cgi/jpg/image.cgi", this.ipAddress, this.port);
		return strImageAddr;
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
	@Override
	public boolean turnDown()
	{
		return this.performOperation(AxisCam.TURN_DOWN);
	}
	@Override
	public boolean turnLeft()
	{
		return this.performOperation(AxisCam.TURN_LEFT);
	}
	@Override
	public boolean turnRight()
	{
		return this.performOperation(AxisCam.TURN_RIGHT);
	}

	@Override
	public boolean turnUp()
	{
		return this.performOperation(AxisCam.TURN_UP);
	}

	@Override
	public boolean backHome()
	{
		return this.performOperation(AxisCam.BACK_HOME);
	}
	
	private boolean performOperation(final String commandType)
	{
		final String strCtrlCmd = this.getControlCommand(commandType);
		// Sent with null user and password and without digest; the result is true only when
		// sendHttpRequestIgnoreResponse reports success.
		final boolean success = this.sendHttpRequestIgnoreResponse(HttpClient.HttpRequestType.GET, strCtrlCmd, null,null, null, null, false);
		if(success)
		{
			return true;
		}
		else return false;
	}

}
