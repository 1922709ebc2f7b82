package de.dorvavan.java.util;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The IPv4 addresses of this host and the subnets they are in. Loopback counts as an interface,
 * so a gateway on 127.x is in the same subnet as 127.0.0.1.
 */
public class NetworkUtil {

	/** @return the address the gateways are asked at: the setting broadcast.address, by default 255.255.255.255 */
	public static String getBroadcastAddress() {
		// Read on each call, so the property can be changed at run time.
		return System.getProperty("broadcast.address", "255.255.255.255");
	}

	/** @return a UDP port that is free now */
	public static int findFreePort() {
		// The port is free only at this moment, and another socket may take it first. The method
		// returns 0 when no socket can be opened.
		try (DatagramSocket socket = new DatagramSocket(0)) {
			return socket.getLocalPort();
		} catch (IOException e) {
			return 0;
		}
	}

	/** @return the first IPv4 address of this host that is not loopback, else 127.0.0.1 */
	public static String getLocalIpAddress() {
		// "First" follows the order in which the system lists its interfaces.
		for (InterfaceAddress address : interfaceAddresses()) {
			if (!address.getAddress().isLoopbackAddress())
				return address.getAddress().getHostAddress();
		}
		return InetAddress.getLoopbackAddress().getHostAddress();
	}

	/** @return the address of this host that is in the gateway's subnet, or null */
	public static InetAddress getLocalIpAddress(String gatewayIp) {
		for (InterfaceAddress address : interfaceAddresses()) {
			if (inSubnet(address, gatewayIp))
				return address.getAddress();
		}
		return null;
	}

	/** @return the address the gateway fetches firmware from by TFTP, or null */
	public static String getTFTPServerAddress(String gatewayIp) {
		InetAddress local = getLocalIpAddress(gatewayIp);
		return local == null ? null : local.getHostAddress();
	}

	/** @return true when ip is in the subnet of this host's address localIp (/24 for an address not of this host) */
	public static boolean isInSameSubnet(String localIp, String ip) {
		for (InterfaceAddress address : interfaceAddresses()) {
			if (address.getAddress().getHostAddress().equals(localIp))
				return inSubnet(address, ip);
		}
		return masked(localIp, 24) != null && masked(localIp, 24).equals(masked(ip, 24));
	}

	public static List<InetAddress> getHostAddresses() {
		List<InetAddress> addresses = new ArrayList<>();
		for (InterfaceAddress address : interfaceAddresses())
			addresses.add(address.getAddress());
		return addresses;
	}

	public static boolean isInSameSubnetMultiAddress(List<InetAddress> localAddresses, String ip) {
		for (InetAddress address : localAddresses) {
			if (isInSameSubnet(address.getHostAddress(), ip))
				return true;
		}
		return false;
	}

	private static List<InterfaceAddress> interfaceAddresses() {
		List<InterfaceAddress> addresses = new ArrayList<>();
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				// Down interfaces and IPv6 addresses are left out of every result here.
				if (!networkInterface.isUp())
					continue;
				for (InterfaceAddress address : networkInterface.getInterfaceAddresses()) {
					if (address.getAddress() instanceof Inet4Address)
						addresses.add(address);
				}
			}
		} catch (SocketException e) {
			// no interfaces to offer
		}
		return addresses;
	}

	private static boolean inSubnet(InterfaceAddress address, String ip) {
		int prefix = address.getNetworkPrefixLength();
		Integer local = masked(address.getAddress().getHostAddress(), prefix);
		return local != null && local.equals(masked(ip, prefix));
	}

	private static Integer masked(String ip, int prefix) {
		if (!Validator.validateIPV4(ip))
			return null;
		try {
			// Leading zeros are stripped so every part reads as decimal: "010" is read as 10. The
			// text was already validated, so this resolves a literal and does no DNS lookup.
			byte[] bytes = InetAddress.getByName(ip.replaceAll("\\b0+(\\d)", "$1")).getAddress();
			int value = ((bytes[0] & 0xFF) << 24) | ((bytes[1] & 0xFF) << 16) | ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
			// Java shifts by the count mod 32, so -1 << 32 is -1 and would keep every bit; hence
			// prefix 0 is handled apart. For /24, -1 << 8 is 0xFFFFFF00.
			return prefix == 0 ? 0 : value & (-1 << (32 - prefix));
		} catch (UnknownHostException e) {
			return null;
		}
	}
}
