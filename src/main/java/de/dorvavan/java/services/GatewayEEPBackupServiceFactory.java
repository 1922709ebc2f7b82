/*
 * Each call builds a new backup service, so callers never share one instance.
 */
package de.dorvavan.java.services;

import de.dorvavan.java.services.impl.GatewayEEPBackupServiceImpl;

public class GatewayEEPBackupServiceFactory {

	public static GatewayEEPBackupService getService() {
		return new GatewayEEPBackupServiceImpl();
	}
}
