/*
 * Generic HTTP IP camera whose control and snapshot URLs come mostly from deviceInfo, with a
 * built-in command set for the type tfcam. sendCommand maps section 1 of a Command to a movement
 * or light method, or, for other types, looks the action up in deviceInfo's command map. Both
 * routes end in sendControlCommand, which fills the placeholder and sends a GET or POST with the
 * stored credentials. Snapshots go through sendHttpSynImageRequest on the separate imageClient,
 * which is configured, sent and released on each call. port and deviceInfo.controlUrl may be
 * filled in as a side effect of these calls.
 */
package com.jalsavik.aiocore.device.ipdevice.httpdevice.cams;

import com.jalsavik.aiocore.Command;
import com.jalsavik.aiocore.ExecuteCommandResultEvent;
import com.jalsavik.aiocore.logger.LoggerFactory;
import com.jalsavik.aiocore.transmission.http.HttpClient;
import com.jalsavik.aiocore.transmission.http.HttpClientFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class IPCam extends Cam
{
	/**
	 * The %@ marker is a literal placeholder, not a format specifier; it is replaced later with
	 * String.replace.
	 */
	private static final String TF_CONTROL_URL = "/decoder_control.cgi?command=%@";
	/**
	 * Client for image requests, kept apart from httpClient, which carries control commands;
	 * subclasses may replace it.
	 */
	protected HttpClient imageClient;
	

	public IPCam(final HttpClientFactory httpFactory, final LoggerFactory loggerFactory)
	{
		super(httpFactory, loggerFactory);
		if(httpFactory != null)
		{
			// authType is read during construction, so the client type depends on its value at
			// that moment; FoscamFI8904 sets authType afterwards and replaces this client.
			imageClient = httpFactory.getHttpClient(this.authType==2?HttpClientFactory.HttpClientType.APACHE:HttpClientFactory.HttpClientType.DEFAULT);
		}
	}

	@Override
	public byte[] captureImg()
	{
		final String strCtrlCmd = this.getImageAddress();
		String usr = null;
		String psw = null;
		usr = this.user;
		psw = this.password;
		// Digest is chosen for any auth type other than 0 and 1; getAuthTyep returns 1 here, so
		// credentials go without digest unless a subclass overrides it.
		final boolean digestAuth = (this.getAuthTyep() != 1) && (this.getAuthTyep() != 0) ? true : false;
		final byte[] img = this.sendHttpSynImageRequest(HttpClient.HttpRequestType.GET, strCtrlCmd, null, usr, psw, null, digestAuth);
		return img;
	}
	
	/**
	 * Synchronous image request. It returns the body only on HTTP 200, and returns null on a null
	 * client, any other status, or a caught NullPointerException, IOException or
	 * IllegalArgumentException, each logged when a logger exists.
	 */
	protected byte[] sendHttpSynImageRequest(final HttpClient.HttpRequestType method, final String url, final byte[] body, final String usr, final String psw, final HashMap<String, String> properties, final boolean isDigestAuth)
	{
		
		if(imageClient == null)
		{
			if(this.logger != null)
			{
				logger.error("imageClient is null");
			}
			return null;
		}
		
		this.imageClient.setRequestMethod(method);
		this.imageClient.setUrl(url);
		this.imageClient.setUsrPsw(usr, psw, isDigestAuth);

		// Only entries whose key and value are both non-null and non-empty become request headers;
		// all others are dropped without notice.
		if((properties != null)&&(!properties.isEmpty()))
		{
			for(final String key:properties.keySet())
			{
				if((key!=null) && (!key.equals("")))
				{
					final String value = properties.get(key);
					if((value != null) && (!value.equals("")))
					{
						this.imageClient.addRequestProperty(key, value);
					}
				}
			}

		}
		// Timeouts are set on every call before sending, with the read timeout ten times the
		// connect timeout.
		this.imageClient.setHttpConnTimeout(1000);
		this.imageClient.setHttpReadTimeout(10000);
		try
		{
			this.imageClient.sendRequest(body);
			final int status = this.imageClient.getResponseCode();
			if(status == 200)
			{
				return this.imageClient.getResponseBody(1024);
			}
			else
			{
				if(this.logger != null)
				{
					logger.error("status from ipcam: "+status);
				}
				return null;
			}
		}
		catch (final NullPointerException e)
		{
			if(this.logger != null)
			{
				logger.error("", e);
			}
			return null;
		}
		catch (final IOException e)
		{
			if(this.logger != null)
			{
				logger.error("", e);
			}
			return null;
		}
		catch (final IllegalArgumentException e)
		{
			if(this.logger != null)
			{
				logger.error("", e);
			}
			return null;
		}
		finally
		{
			// Release runs in finally, so the shared imageClient is freed after every attempt,
			// including early returns and caught exceptions.
			this.imageClient.release();
		}
	
	}

	@Override
	public synchronized ExecuteCommandResultEvent sendCommand(final Command command)
	{
		// The action is read before the try, so only exceptions raised after this line turn into a
		// failed result event.
		final String camAction = command.getSection(1);
		boolean success = false;
		try
		{
			// A null type throws a NullPointerException here, which the catch below turns into a
			// failed event carrying the exception message.
			if(this.type.equalsIgnoreCase("tfcam"))
			{
				if("up".equals(camAction))
				{
					success = this.turnUp();
				}
				else if("down".equals(camAction))
				{
					success = this.turnDown();
				}
				else if("left".equals(camAction))
				{
					success = this.turnLeft();
				}
				else if("right".equals(camAction))
				{
					success = this.turnRight();
				}
				else if("switchOn".equals(camAction))
				{
					success = this.switchOn();
				}
				else if("switchOff".equals(camAction))
				{
					success = this.switchOff();
				}
				else if("home".equals(camAction))
				{
					success = this.backHome();
				}
				else
				{
					// An unknown action gives a failed event, not an exception.
					success = false;
				}
			}
			else
			{
				// For types other than tfcam the action must be a key in deviceInfo's command map;
				// each missing step returns a failed event that names it.
				if(this.deviceInfo == null)
				{
					final ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, false, command, "deviceInfo is null");
					return event;
				}
				Map<String, String> commands = this.deviceInfo.getCommands();
				if(commands == null)
				{
					final ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, false, command, "commands is null");
					return event;
				}
				String commandString = commands.get(camAction);
				if(commandString == null)
				{
					final ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, false, command, "commandString is null");
					return event;
				}
				else
				{
					success = this.sendControlCommand(commandString);
				}
			}
			
			// Both branches end here; the message is null on this path.
			final ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, success, command,null);
			return event;
		}
		catch (final NullPointerException e)
		{
			final ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, false, command, e.getMessage());
			return event;
		}
	}
	
	// the "%@" placeholder in the post data or control url is replaced by the command
	private boolean sendControlCommand(final String command)
	{
		// A null or empty command fails before any URL is built, for example when getCommand found
		// no entry.
		if((command==null) || (command.equals("")))
		{
			return  false;
		}
		
		// A missing port is filled from deviceInfo.controlPort and kept in this.port, so later
		// calls reuse it; deviceInfo must be non-null from here on.
		if(!this.isNotEmpty(this.port))
		{
			if(this.isNotEmpty(this.deviceInfo.controlPort))
			{
				this.port = this.deviceInfo.controlPort;
			}
			else
			{
				return false;
			}
		}
		
		// Only tfcam falls back to the built-in decoder_control URL, which is written into
		// deviceInfo so it persists; other types without a control URL fail.
		if(!this.isNotEmpty(this.deviceInfo.controlUrl))
		{
			if(this.type.equalsIgnoreCase("tfcam"))
			{
				this.deviceInfo.controlUrl = IPCam.TF_CONTROL_URL;
			}
			else
			{
				return false;
			}
		}

		if(this.isNotEmpty(this.deviceInfo.controlPostdata))
		{
			String url = String.format("http://%s:%s%s", this.ipAddress,this.port,this.deviceInfo.controlUrl);
			String body = this.deviceInfo.controlPostdata.replace("%@", command);
			// Digest auth is used only when authType is 2.
			return this.sendHttpRequestIgnoreResponse(HttpClient.HttpRequestType.POST, url, body.getBytes(),this.user, this.password, null, this.authType==2?true:false);
		}
		else
		{
			String body = this.deviceInfo.controlUrl.replace("%@", command);
			String url = String.format("http://%s:%s%s", this.ipAddress,this.port,body);
			
			return this.sendHttpRequestIgnoreResponse(HttpClient.HttpRequestType.GET, url, null,this.user, this.password, null, this.authType==2?true:false);
		}

	}
	@Override
	public boolean turnLeft()
	{
		String command = null;
		// For tfcam the command is a fixed code plus a degree step, 18 for pan and 15 for tilt;
		// other types look up the name in deviceInfo's command map, which gives null when absent.
		if(this.type.equalsIgnoreCase("tfcam"))
		{
			command = "4&degree=18";
		}
		else
		{
			command = this.getCommand("left");
		}

		return this.sendControlCommand(command);
	}

	@Override
	public boolean turnRight()
	{
		String command = null;
		if(this.type.equalsIgnoreCase("tfcam"))
		{
			command = "6&degree=18";
		}
		else
		{
			command = this.getCommand("right");
		}
		
		return this.sendControlCommand(command);
	}

	@Override
	public boolean turnUp()
	{
		String command = null;
		if(this.type.equalsIgnoreCase("tfcam"))
		{
			command = "0&degree=15";
		}
		else
		{
			command = this.getCommand("up");
		}
		return this.sendControlCommand(command);
	}

	@Override
	public boolean turnDown()
	{
		String command = null;
		if(this.type.equalsIgnoreCase("tfcam"))
		{
			command = "2&degree=15";
		}
		else
		{
			command = this.getCommand("down");
		}
		
		return this.sendControlCommand(command);
	}

	@Override
	public boolean backHome()
	{
		// There is no built-in tfcam code for home, so every type uses the command map.
		final String command = this.getCommand("home");
		return this.sendControlCommand(command);
	}

	@Override
	public boolean switchOn()
	{
		String command = null;
		if(this.type.equalsIgnoreCase("tfcam"))
		{
			// 94 and 95 are the same light on and off codes that TFCam uses.
			command = "94";
		}
		else
		{
			command = this.getCommand("switchOn");
		}
		
		return this.sendControlCommand(command);
	}

	@Override
	public boolean switchOff()
	{
		String command = null;
		if(this.type.equalsIgnoreCase("tfcam"))
		{
			command = "95";
		}
		else
		{
			command = this.getCommand("switchOff");
		}
		
		return this.sendControlCommand(command);
	}

	/**
	 * Returns null when deviceInfo, its command map or the named entry is missing;
	 * sendControlCommand then rejects the null.
	 */
	private String getCommand(final String name)
	{
		if(this.deviceInfo == null)
		{
			return null;
		}
		Map<String, String> commands = this.deviceInfo.getCommands();
		if(commands == null)
		{
			return null;
		}
		return commands.get(name);
	}

	@Override
	protected String getControlCommand(final String command)
	{
		// The control path of this class builds its URLs in sendControlCommand, and this method
		// always returns null.
		return null;
	}

	@Override
	public String getImageAddress()
	{
		// ipAddress must be non-null; a blank address yields no image URL.
		if(this.ipAddress.trim().equals(""))
		{
			return null;
		}
		if(this.deviceInfo == null)
		{
			return null;
		}
		
		// Same port fallback as sendControlCommand, so calling this may also set this.port.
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
			final String imgAddress = String.format("http://%s:%s%s", this.ipAddress,this.port,this.deviceInfo.imageUrl);
			return imgAddress;
		}
		else
		{
			return null;
		}
	}
	
	@Override
	public int getAuthTyep()
	{
		// Auth type 1 makes captureImg send credentials without digest.
		return 1;
	}
}
