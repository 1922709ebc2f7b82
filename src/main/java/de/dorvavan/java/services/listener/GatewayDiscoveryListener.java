/*
 * Callbacks of gateway discovery. Found and update share one event type, while errors and
 * authentication failures each get their own.
 */
package de.dorvavan.java.services.listener;

import de.dorvavan.java.services.event.AuthErrorEvent;
import de.dorvavan.java.services.event.GatewayDiscoveryEvent;
import de.dorvavan.java.services.event.GatewayErrorEvent;

/**
 * Hears the gateways that answer on the LAN.
 */
public interface GatewayDiscoveryListener {

	void onGatewayFound(GatewayDiscoveryEvent event);

	void onGatewayUpdate(GatewayDiscoveryEvent event);

	void onError(GatewayErrorEvent event);

	void onAuthError(AuthErrorEvent event);
}
