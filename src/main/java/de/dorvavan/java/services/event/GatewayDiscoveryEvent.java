package de.dorvavan.java.services.event;

import de.dorvavan.message.Gateway;

import java.util.EventObject;

/**
 * A gateway was found, or answered again with its settings.
 */
public class GatewayDiscoveryEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final Gateway gateway;

	public GatewayDiscoveryEvent(Object source, Gateway gateway) {
		super(source);
		this.gateway = gateway;
	}

	public Gateway getGateway() {
		return gateway;
	}
}
