package de.dorvavan.java.services;

import de.dorvavan.java.services.impl.FirmwareCheckServiceImpl;

/**
 * Hands out the one firmware check service, so that all windows share its firmware list.
 */
public class FirmwareCheckServiceFactory {

	/**
	 * Built once when the class is first used; every call returns this same instance.
	 */
	private static final FirmwareCheckService service = new FirmwareCheckServiceImpl();

	public static FirmwareCheckService getService() {
		return service;
	}
}
