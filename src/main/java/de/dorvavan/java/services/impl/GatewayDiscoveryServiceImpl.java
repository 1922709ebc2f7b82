/*
 * startService must run first: it creates the sockets that the send methods iterate over and that
 * gateways carry, starts one daemon receiver thread on each, then broadcasts. Replies are handled
 * on those threads, so listeners may be called from several threads at once, which is why the
 * shared fields are volatile or concurrent collections. Login is two-phase: a pending MAC and
 * password are recorded when a request goes out, and onReply promotes them to the confirmed
 * adminPassword and authMacAddress.
 */
package de.dorvavan.java.services.impl;

import de.dorvavan.exception.AuthErrorException;
import de.dorvavan.exception.ErrorException;
import de.dorvavan.java.services.GatewayDiscoveryService;
import de.dorvavan.java.services.event.GatewayDiscoveryEvent;
import de.dorvavan.java.services.event.GatewayErrorEvent;
import de.dorvavan.java.services.httptransmission.GCTHttpclient;
import de.dorvavan.java.services.listener.GatewayDiscoveryListener;
import de.dorvavan.java.util.NetworkUtil;
import de.dorvavan.java.util.Util;
import de.dorvavan.message.Gateway;
import de.dorvavan.message.GetMessage;
import de.dorvavan.message.MessageFactory;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Talks to the gateways over UDP port 1901 through one socket per local IPv4 address, so that
 * each gateway is reached through the interface it answered on (its income socket). Requests go
 * to the broadcast address; every answer, whatever asked for it, reaches the listeners: a
 * gateway not heard of before as found, else as updated. An admin password is taken as right
 * once the gateway answers the login or the new password with its secure data (UPWD).
 */
public class GatewayDiscoveryServiceImpl implements GatewayDiscoveryService {

	private static final int PORT = 1901;
	private static final String SET_VALUE = "http://%s/command?XC_FNC=SetSV&id=%s&data=%s";
	/**
	 * Prefix the gateway's HTTP answer must start with for setValue to report success.
	 */
	private static final String SUCCESS = "{XC_SUC}";

	private static Log logger = LogFactory.getLog(GatewayDiscoveryServiceImpl.class);

	private final List<GatewayDiscoveryListener> listeners = new CopyOnWriteArrayList<GatewayDiscoveryListener>();
	private final List<DatagramSocket> sockets = new CopyOnWriteArrayList<DatagramSocket>();
	/**
	 * Lower-cased MACs already reported, which decides found versus update. After clearMacList,
	 * the next answer from each gateway counts as found again.
	 */
	private final Set<String> macList = ConcurrentHashMap.newKeySet();

	/**
	 * Single-slot handshake state: pendingMacAddress and pendingPassword hold the password sent
	 * but not yet confirmed, and authMacAddress and adminPassword hold the last confirmed pair. A
	 * new request overwrites the pending pair.
	 */
	private volatile boolean adminAuthExecuted;
	private volatile String adminPassword;
	private volatile String authMacAddress;
	private volatile String pendingMacAddress;
	private volatile String pendingPassword;

	@Override
	public void addListener(GatewayDiscoveryListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeListener(GatewayDiscoveryListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void startService() {
		for (InetAddress address : NetworkUtil.getHostAddresses()) {
			try {
				// Port 0 picks a free port, and binding to the address ties the socket to that
				// interface. An address that fails is logged and skipped, so the others still
				// work.
				final DatagramSocket socket = new DatagramSocket(0, address);
				socket.setBroadcast(true);
				sockets.add(socket);
				Thread receiver = new Thread(new Runnable() {
					public void run() {
						receive(socket);
					}
				}, "discovery " + address.getHostAddress());
				receiver.setDaemon(true);
				receiver.start();
			} catch (IOException e) {
				logger.error("Cannot listen on " + address.getHostAddress(), e);
			}
		}
		// Sends the first discovery request on every socket opened above; an address that failed
		// to bind gets none.
		discoveryGateways();
	}

	@Override
	public void stopService() {
		for (DatagramSocket socket : sockets) {
			// Closing makes each receiver's blocking receive throw, and its loop then ends because
			// it checks isClosed.
			socket.close();
		}
		sockets.clear();
	}

	@Override
	public void discoveryGateways() {
		sendGetMessage();
	}

	@Override
	public void clearMacList() {
		macList.clear();
	}

	@Override
	public void setAdminAuthExecuted(boolean executed) {
		adminAuthExecuted = executed;
	}

	@Override
	public String getAdminPassword() {
		return adminPassword;
	}

	@Override
	public void getSecureGatewayData(DatagramSocket socket, String macAddress, String password) {
		// Also turns on adminAuthExecuted, so once this gateway confirms, its later replies carry
		// the password.
		adminAuthExecuted = true;
		pendingMacAddress = macAddress;
		pendingPassword = password;
		// A SET request with no settings acts as the login probe.
		send(socket, buildSetRequest(macAddress, password, ""));
	}

	@Override
	public void setGatewaySettings(DatagramSocket socket, String macAddress, String adminPassword, String settings) {
		// A settings line starting with APWD: makes the new password pending, to be confirmed like
		// a login. The request itself still authenticates with the current password.
		for (String line : settings.split("\n")) {
			if (line.startsWith("APWD:")) {
				pendingMacAddress = macAddress;
				pendingPassword = line.substring(5);
			}
		}
		send(socket, buildSetRequest(macAddress, adminPassword, settings));
	}

	@Override
	public void sendGetMessage() {
		for (DatagramSocket socket : sockets) {
			send(socket, new GetMessage().getHeader());
		}
	}

	/** Asks with the admin password when it is known for the gateway, so its secure data come too. */
	@Override
	public void sendGetMessage(Gateway gateway) {
		// authMacAddress is null until a login is confirmed, and equalsIgnoreCase(null) is false,
		// so the plain request is sent until then.
		if (adminAuthExecuted && gateway.getMacAddress().equalsIgnoreCase(authMacAddress)) {
			send(gateway.getIncomeSocket(), buildSetRequest(gateway.getMacAddress(), adminPassword, ""));
		} else {
			send(gateway.getIncomeSocket(), new GetMessage().getHeader());
		}
	}

	@Override
	public void setRFSettings(Gateway gateway, String setting) {
		// Sends the RF setting as an RFS: line under the stored adminPassword.
		send(gateway.getIncomeSocket(), buildSetRequest(gateway.getMacAddress(), adminPassword, "RFS:" + setting + "\n"));
	}

	@Override
	public boolean sendSetFeatureKey(String ipAddress, InetAddress localAddress, String key) {
		return setValue(ipAddress, localAddress, "FK", key);
	}

	@Override
	public boolean sendSetKeeLoq(String ipAddress, InetAddress localAddress, String id, String key) {
		// The key is sent only if the id was accepted, because && short-circuits. A failure on the
		// key leaves the id already set.
		return setValue(ipAddress, localAddress, "KLID", id) && setValue(ipAddress, localAddress, "KLKEY", key);
	}

	private boolean setValue(String ipAddress, InetAddress localAddress, String id, String value) {
		// Only the value is URL-encoded, so characters such as &, = or spaces stay inside one
		// parameter; ipAddress and id are inserted as given.
		String url = String.format(SET_VALUE, ipAddress, id, URLEncoder.encode(value, StandardCharsets.UTF_8));
		try {
			byte[] response = new GCTHttpclient().sendGetRequest(url, localAddress);
			// ISO-8859-1 maps every byte to one char, so decoding never fails, whatever the
			// gateway sends.
			return new String(response, StandardCharsets.ISO_8859_1).trim().startsWith(SUCCESS);
		} catch (IOException e) {
			logger.error("Cannot set " + id + " on " + ipAddress, e);
			return false;
		}
	}

	private String buildSetRequest(String macAddress, String password, String settings) {
		// Request layout: a SET line with the MAC, then an AUTH line with the Base64 password
		// trimmed of surrounding whitespace, then the settings lines as given.
		return "SET:" + macAddress + "\n" + "AUTH:" + Util.base64Encode(password).trim() + "\n" + settings;
	}

	private void send(DatagramSocket socket, String request) {
		try {
			byte[] data = request.getBytes(StandardCharsets.ISO_8859_1);
			// Even requests meant for one gateway are broadcast. The MAC in the request picks the
			// gateway, and the socket picks the interface.
			InetAddress address = InetAddress.getByName(NetworkUtil.getBroadcastAddress());
			socket.send(new DatagramPacket(data, data.length, address, PORT));
		} catch (IOException e) {
			logger.error("Cannot send to the gateways from " + socket.getLocalAddress(), e);
			// A send failure goes to the listeners instead of being thrown, so callers get nothing
			// to check.
			GatewayErrorEvent event = new GatewayErrorEvent(this);
			event.setReason(e.getMessage());
			for (GatewayDiscoveryListener listener : listeners) {
				listener.onError(event);
			}
		}
	}

	private void receive(DatagramSocket socket) {
		// One buffer per thread, reused for every packet, which works because onReply copies the
		// bytes into a String first. Datagrams longer than 1024 bytes are truncated.
		byte[] buffer = new byte[1024];
		while (!socket.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				socket.receive(packet);
				onReply(packet, socket);
			} catch (IOException e) {
				// A closed socket means stopService ran, so the exception is expected and not
				// logged.
				if (!socket.isClosed()) {
					logger.error("Cannot receive on " + socket.getLocalAddress(), e);
				}
			} catch (RuntimeException e) {
				// Runtime errors from parsing or from listeners are logged, so one bad reply does
				// not end the receiver thread.
				logger.error("Cannot handle the reply of " + packet.getAddress(), e);
			}
		}
	}

	private void onReply(DatagramPacket packet, DatagramSocket socket) {
		String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.ISO_8859_1);
		if (message.length() < 3) {
			return;
		}
		Gateway gateway;
		try {
			gateway = MessageFactory.getInstance().parserGateway(packet, message);
		} catch (AuthErrorException e) {
			// A refused password clears the pending login for that gateway, so a later UPWD: reply
			// can't confirm it.
			if (e.getAuthErrorEvent().getMacAddress().equalsIgnoreCase(pendingMacAddress)) {
				pendingMacAddress = null;
			}
			for (GatewayDiscoveryListener listener : listeners) {
				listener.onAuthError(e.getAuthErrorEvent());
			}
			return;
		} catch (ErrorException e) {
			for (GatewayDiscoveryListener listener : listeners) {
				listener.onError(e.getErrorEvent());
			}
			return;
		}
		String macAddress = gateway.getMacAddress();
		if (macAddress == null) {
			return;
		}
		// Records the interface the reply came through, so later requests to this gateway go out
		// on the same socket.
		gateway.setIncomeSocket(socket);
		// The pending pair becomes the confirmed one only when the pending gateway answers with
		// UPWD:. A reply without it, such as a plain discovery answer, leaves the pending state in
		// place.
		if (macAddress.equalsIgnoreCase(pendingMacAddress) && message.contains("UPWD:")) {
			adminPassword = pendingPassword;
			authMacAddress = macAddress;
			pendingMacAddress = null;
		}
		if (adminAuthExecuted && macAddress.equalsIgnoreCase(authMacAddress)) {
			gateway.setAdminPassword(adminPassword);
		}
		GatewayDiscoveryEvent event = new GatewayDiscoveryEvent(this, gateway);
		// add returns false for a MAC already seen, with case ignored by lower-casing, so each
		// gateway is reported as found once until clearMacList.
		boolean found = macList.add(macAddress.toLowerCase());
		// All listeners receive the same event and gateway object.
		for (GatewayDiscoveryListener listener : listeners) {
			if (found) {
				listener.onGatewayFound(event);
			} else {
				listener.onGatewayUpdate(event);
			}
		}
	}
}
