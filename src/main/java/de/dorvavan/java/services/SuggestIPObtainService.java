package de.dorvavan.java.services;

import de.dorvavan.java.util.NetworkUtil;
import de.dorvavan.message.Gateway;
import de.dorvavan.message.MessageFactory;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Asks a gateway for network settings that fit the LAN it is on: the gateway asks the LAN's DHCP
 * server and answers with the address, mask, router and DNS server it was offered (D_IP, D_SN,
 * D_GW, D_DNS). The request, "DHCP:" and the gateway's MAC address, goes to the broadcast address
 * on UDP port 1901; the callback is called from a worker thread.
 */
public class SuggestIPObtainService {

	private static final int PORT = 1901;

	private static Log logger = LogFactory.getLog(SuggestIPObtainService.class);

	public interface Callback {

		void onSuccess(Gateway gateway);

		void onFailure(String reason);
	}

	public void getSuggestIPAddress(final InetAddress localAddress, final String macAddress, final int timeout, final Callback callback) {
		Thread th = new Thread(new Runnable() {
			public void run() {
				DatagramSocket socket = null;
				try {
					socket = new DatagramSocket(0, localAddress);
					socket.setBroadcast(true);
					socket.setSoTimeout(timeout);
					byte[] request = ("DHCP:" + macAddress + "\n").getBytes(StandardCharsets.ISO_8859_1);
					InetAddress address = InetAddress.getByName(NetworkUtil.getBroadcastAddress());
					socket.send(new DatagramPacket(request, request.length, address, PORT));
					while (true) {
						byte[] buffer = new byte[512];
						DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
						socket.receive(packet);
						Gateway gateway = MessageFactory.getInstance().parserDhcpResponse(packet);
						if (gateway != null) {
							callback.onSuccess(gateway);
							return;
						}
					}
				} catch (SocketTimeoutException e) {
					callback.onFailure("no answer from the gateway");
				} catch (IOException e) {
					logger.error("Cannot ask for a suggested IP address.", e);
					callback.onFailure(e.getMessage());
				} finally {
					if (socket != null) {
						socket.close();
					}
				}
			}
		});
		th.start();
	}
}
