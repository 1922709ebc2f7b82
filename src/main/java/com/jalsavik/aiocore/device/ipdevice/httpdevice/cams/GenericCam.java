/*
 * Base camera that answers every pan, tilt, home and power request with false, reports auth type 1
 * and gives no snapshot address, so a subclass only has to override getImageAddress.
 */
package com.jalsavik.aiocore.device.ipdevice.httpdevice.cams;

import com.jalsavik.aiocore.logger.LoggerFactory;
import com.jalsavik.aiocore.transmission.http.HttpClientFactory;

/**
 * A camera with a snapshot and no moves; subclasses name the snapshot address.
 */
public class GenericCam extends Cam {

	public GenericCam(HttpClientFactory httpFactory, LoggerFactory loggerFactory) {
		super(httpFactory, loggerFactory);
	}

	@Override
	public int getAuthTyep() {
		return 1;
	}

	@Override
	public String getImageAddress() {
		// Null means there is no snapshot; a subclass builds the address from ipAddress and port
		// instead.
		return null;
	}

	@Override
	public boolean turnLeft() {
		return false;
	}

	@Override
	public boolean turnRight() {
		return false;
	}

	@Override
	public boolean turnUp() {
		return false;
	}

	@Override
	public boolean turnDown() {
		return false;
	}

	@Override
	public boolean backHome() {
		return false;
	}

	@Override
	public boolean switchOn() {
		return false;
	}

	@Override
	public boolean switchOff() {
		return false;
	}
}
