/*
 * Each call builds a new geolocation service, so callers never share one instance.
 */
package de.dorvavan.java.services;

import de.dorvavan.java.services.impl.GatewayGeolocationServiceImpl;

public class GatewayGeolocationServiceFactory {

	public static GatewayGeolocationService getService() {
		return new GatewayGeolocationServiceImpl();
	}
}
