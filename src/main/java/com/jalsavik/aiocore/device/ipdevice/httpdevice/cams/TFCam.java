/*
 * Drives a camera through decoder_control.cgi with numeric command codes. getControlCommand builds
 * each URL, and peformOperation sends it as a GET with the stored credentials. Pan and tilt moves
 * add a fixed degree step, while light codes are sent without one. Snapshots come from
 * snapshot.cgi, and backHome is not supported.
 */
package com.jalsavik.aiocore.device.ipdevice.httpdevice.cams;

import com.jalsavik.aiocore.logger.LoggerFactory;
import com.jalsavik.aiocore.transmission.http.HttpClient;
import com.jalsavik.aiocore.transmission.http.HttpClientFactory;

public class TFCam extends Cam
{
	private static final long serialVersionUID = 1L;
	private static final int DEGREE_H = 18;
	private static final int DEGREE_V = 15;
	public static final String TFCAM_LEFT = "4";
	public static final String TFCAM_RIGHT = "6";
	public static final String TFCAM_UP = "0";
	public static final String TFCAM_DOWN = "2";
	public static final String TFCAM_STOP = "1";
	public static final String TFCAM_SWITCH_ON = "94";
	public static final String TFCAM_SWITCH_OFF = "95";
	
	public TFCam(final HttpClientFactory httpFactory, final LoggerFactory loggerFactory)
	{
		// Null goes to the parent and the APACHE client is set here; with a null factory this
		// constructor assigns no client.
		super(null, loggerFactory);
		if(httpFactory!=null)
		{
			this.httpClient = httpFactory.getHttpClient(HttpClientFactory.HttpClientType.APACHE);
		}
	}

	@Override
	protected String getControlCommand(final String command)
	{
		// ipAddress must be non-null; a blank address makes every control method pass a null URL
		// on.
		if(this.ipAddress.trim().equals(""))
		{
			return null;
		}
		/*
		 * 左转4，右转6，上转0，下转2，停止1，开灯94，关灯95
		 * 上下转默认15度，左右转默认18度
		 */
		
		String strCtrlCmd = null;
		if(TFCam.TFCAM_DOWN.equals(command) || TFCam.TFCAM_UP.equals(command))
		{
			strCtrlCmd = String.format("http://%s:%s/decoder_control.cgi?command=%s&degree=%d", this.ipAddress,this.port, command,TFCam.DEGREE_V);
		}
		else if(TFCam.TFCAM_LEFT.equals(command) || TFCam.TFCAM_RIGHT.equals(command))
		{
			strCtrlCmd = String.format("http://%s:%s/decoder_control.cgi?command=%s&degree=%d", this.ipAddress,this.port, command,TFCam.DEGREE_H);
		}
		else
		{
			strCtrlCmd = String.format("http://%s:%s/decoder_control.cgi?command=%s", this.ipAddress,this.port, command);
		}
		return strCtrlCmd;
	}

	@Override
	public String getImageAddress()
	{
		if(this.ipAddress.trim().equals(""))
		{
			return null;
		}
		final String imgAddress = String.format("http://%s:%s/snapshot.cgi", this.ipAddress,this.port);
		return imgAddress;
	}
	@Override
	public int getAuthTyep()
	{
		// Auth type 1, though the control requests in this class always pass false for digest.
		return 1;
	}
	@Override
	public boolean backHome()
	{
		// There is no home code in this set, so the call reports failure without sending a
		// request.
		return false;
	}
	
	@Override
	public boolean turnDown()
	{
		final String strUrl = this.getControlCommand(TFCam.TFCAM_DOWN);
		return this.peformOperation(strUrl);
	}
	
	@Override
	public boolean turnLeft()
	{
		final String strUrl = this.getControlCommand(TFCam.TFCAM_LEFT);
		return this.peformOperation(strUrl);
	}

	@Override
	public boolean turnRight()
	{
		final String strUrl = this.getControlCommand(TFCam.TFCAM_RIGHT);
		return this.peformOperation(strUrl);
	}

	@Override
	public boolean turnUp()
	{
		final String strUrl = this.getControlCommand(TFCam.TFCAM_UP);
		return this.peformOperation(strUrl);
	}
	
	@Override
	public boolean switchOff()
	{
		final String strUrl = this.getControlCommand(TFCam.TFCAM_SWITCH_OFF);
		return this.peformOperation(strUrl);
	}

	@Override
	public boolean switchOn()
	{
		final String strUrl = this.getControlCommand(TFCam.TFCAM_SWITCH_ON);
		return this.peformOperation(strUrl);
	}

	private boolean peformOperation(final String url)
	{
		// Digest is never requested, and the result mirrors sendHttpRequestIgnoreResponse.
		final boolean success = this.sendHttpRequestIgnoreResponse(HttpClient.HttpRequestType.GET, url, null,this.user, this.password, null, false);
		if(success)
		{
			return true;
		}
		else return false;
	}
	
}
