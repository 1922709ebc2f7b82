/*
 * Declares the HTTP calls made to a gateway: three ASL state changes addressed by IP, an LED
 * colour change, and three text queries that may throw.
 */
package de.dorvavan.java.services;

import de.dorvavan.message.Gateway;

public interface GatewayHttpService {
	public boolean enterASL(String ipAddr);
	public boolean resetASL(String ipAddr);
	public boolean errorASL(String ipAddr);
	public boolean setLed(Gateway.GatewayLedColor color,Gateway gw);
	public String getSI(Gateway gw)throws Exception;
	public String getAll(Gateway gw)throws Exception;
	public String getStates(Gateway gw)throws Exception;
}
