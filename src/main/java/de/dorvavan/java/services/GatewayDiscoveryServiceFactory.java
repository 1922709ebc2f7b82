package de.dorvavan.java.services;

import de.dorvavan.java.services.impl.GatewayDiscoveryServiceImpl;

import java.io.IOException;

/**
 * Hands out the one discovery service that the windows share: it keeps the admin password of the
 * last login for them.
 */
public class GatewayDiscoveryServiceFactory {

	private static GatewayDiscoveryService service;

	public static synchronized GatewayDiscoveryService getService() throws IOException {
		if (service == null) {
			service = new GatewayDiscoveryServiceImpl();
		}
		return service;
	}
}
