package com.jalsavik.aiocore.device.ipdevice.httpdevice.cams;

import com.jalsavik.aiocore.Command;
import com.jalsavik.aiocore.ExecuteCommandResultEvent;
import com.jalsavik.aiocore.device.ipdevice.httpdevice.HttpDevice;
import com.jalsavik.aiocore.logger.LoggerFactory;
import com.jalsavik.aiocore.transmission.http.HttpClient;
import com.jalsavik.aiocore.transmission.http.HttpClientFactory;

/**
 * An IP camera: a snapshot over HTTP and, where the camera has them, pan/tilt moves.
 */
public abstract class Cam extends HttpDevice {

	public String version;

	public Cam(HttpClientFactory httpFactory, LoggerFactory loggerFactory) {
		super(httpFactory, loggerFactory);
	}

	/**
	 * @return 0 or 1 for basic authentication, anything else for digest
	 */
	public abstract int getAuthTyep();

	/**
	 * May return null, and captureImg then returns null without a request.
	 */
	public abstract String getImageAddress();

	/**
	 * @return the URL that performs the move or switch, or null
	 */
	protected String getControlCommand(String command) {
		// The default is null for cameras without moves or switches.
		return null;
	}

	public byte[] captureImg() {
		String address = getImageAddress();
		if (address == null)
			return null;
		// Matches the getAuthTyep rule: 0 or 1 is basic, anything else is digest.
		boolean digestAuth = getAuthTyep() != 0 && getAuthTyep() != 1;
		// Uses the user and password inherited from Device.
		return sendHttpSynRequest(HttpClient.HttpRequestType.GET, address, null, user, password, null, digestAuth);
	}

	public abstract boolean turnLeft();

	public abstract boolean turnRight();

	public abstract boolean turnUp();

	public abstract boolean turnDown();

	public abstract boolean backHome();

	public abstract boolean switchOn();

	public abstract boolean switchOff();

	/**
	 * Runs the camera action named by the command's second section: up, down, left, right, home,
	 * switchOn or switchOff.
	 */
	@Override
	public synchronized ExecuteCommandResultEvent sendCommand(Command command) {
		String action = command.getSection(1);
		boolean success;
		// Names are case-sensitive. "Up", or a missing section, gives the unknown-action result.
		if ("up".equals(action))
			success = turnUp();
		else if ("down".equals(action))
			success = turnDown();
		else if ("left".equals(action))
			success = turnLeft();
		else if ("right".equals(action))
			success = turnRight();
		else if ("home".equals(action))
			success = backHome();
		else if ("switchOn".equals(action))
			success = switchOn();
		else if ("switchOff".equals(action))
			success = switchOff();
		else
			return new ExecuteCommandResultEvent(this, false, command, "unknown cam action " + action);
		// A failed move gives no error text. Only the success flag tells the caller.
		return new ExecuteCommandResultEvent(this, success, command, null);
	}
}
