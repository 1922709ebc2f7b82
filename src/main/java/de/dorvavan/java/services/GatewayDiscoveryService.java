package de.dorvavan.java.services;

import de.dorvavan.java.services.listener.GatewayDiscoveryListener;
import de.dorvavan.message.Gateway;

import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Finds the gateways on the LAN over UDP port 1901 and reads and writes their settings. What the
 * gateways answer reaches the listeners.
 */
public interface GatewayDiscoveryService {

	void addListener(GatewayDiscoveryListener listener);

	void removeListener(GatewayDiscoveryListener listener);

	/** Opens the sockets, starts listening and sends a first discovery round. */
	void startService();

	void stopService();

	/** Sends a discovery round. */
	void discoveryGateways();

	/** Forgets the gateways found so far, so that they are reported as found again. */
	void clearMacList();

	void setAdminAuthExecuted(boolean executed);

	/** The admin password of the last successful login. */
	String getAdminPassword();

	/** Logs in to the gateway with its admin password and asks for its secure settings. */
	void getSecureGatewayData(DatagramSocket socket, String macAddress, String password);

	/** Writes settings lines ("NAME:..\n" ...) to the gateway. */
	void setGatewaySettings(DatagramSocket socket, String macAddress, String adminPassword, String settings);

	/** Asks all gateways for their settings. */
	void sendGetMessage();

	/** Asks one gateway for its settings. */
	void sendGetMessage(Gateway gateway);

	void setRFSettings(Gateway gateway, String setting);

	boolean sendSetFeatureKey(String ipAddress, InetAddress localAddress, String key);

	boolean sendSetKeeLoq(String ipAddress, InetAddress localAddress, String id, String key);
}
