/*
 * Thin wrapper over a log4j logger named after the given class. Each getLogger call makes a new
 * wrapper, and err, warn and fatal pass straight on to log4j's error, warn and fatal.
 */
package com.jalsavik.upnp.utils;

/**
 * The library's logger, written to log4j under the class's name.
 */
public class Logger {
	private org.apache.log4j.Logger logger;

	private Logger(Class<?> clazz) {
		logger = org.apache.log4j.Logger.getLogger(clazz);
	}

	public static Logger getLogger(Class<?> clazz) {
		return new Logger(clazz);
	}

	public void err(String message, Throwable t) {
		logger.error(message, t);
	}

	public void warn(String message) {
		logger.warn(message);
	}

	public void fatal(String message, Throwable t) {
		logger.fatal(message, t);
	}
}
