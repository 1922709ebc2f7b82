package com.jalsavik.aiocore.device.ipdevice.gateways;

import com.jalsavik.aiocore.logger.LoggerFactory;

/**
 * The gateway of type "dss"; nothing in the library sends commands through it.
 */
public class DigitalStrom extends Gateway {

	public DigitalStrom(LoggerFactory loggerFactory) {
		// A null factory leaves the logger null, and Gateway checks for that before logging.
		if (loggerFactory != null) {
			logger = loggerFactory.getLogger(LoggerFactory.LoggerType.DEFAULT, DigitalStrom.class);
		}
	}
}
