/*
 * Sends a remote-key command to a TV over TCP after a registration handshake. sendCommand looks up
 * the code for the command's function, builds a frame from it with buildCommand, then calls
 * checkRegisted. checkRegisted first opens a short probe socket to learn the local address into
 * ownAddress, then sends the registration message from buildRegistionMsg over tcpClient and reads
 * one reply. The command frame is then sent on the connection that registration left open, and one
 * reply packet is read. The shared tcpClient is disconnected in a finally block.
 */
package com.jalsavik.aiocore.device.ipdevice.tcpdevice;

import com.jalsavik.aiocore.Command;
import com.jalsavik.aiocore.ExecuteCommandResultEvent;
import com.jalsavik.aiocore.logger.LoggerFactory;
import com.jalsavik.aiocore.transmission.tcp.TcpClientFactory;
import com.jalsavik.aiocore.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class SamsungDevice2 extends TcpDevice {

	/**
	 * Turned into bytes by toByte at the start of every registration message; it holds the same
	 * digits as COMMAND_HEADER.
	 */
	private static final String REMOTE_REG_HEADER = "0013006970686f6e652e696170702e73616d73756e67";
	/**
	 * Lowercase hex, because it is compared against toHex of the bytes read and toHex emits
	 * lowercase digits only.
	 */
	private static final String REMOTE_REG_RESP = "021f00756e6b6e6f776e2e6c6976696e67726f6f6d2e696170702e73616d73756e67040064000100";
	private static final String COMMAND_HEADER = "0013006970686f6e652e696170702e73616d73756e67";
	private static final String COMMAND_PART = "2e696170702e73616d73756e67";
	private static final byte[] REMOTE_REG_RESP_END = new byte[] { 0x00, 0x01, 0x00 };

	private String tvModelName = "UE46C6700";
	/**
	 * Replaced by the constructor, then Base64-encoded as the name field of the registration
	 * message.
	 */
	private String modelName = "PT-1000";
	/**
	 * Base64-encoded as the id field of the registration message; the constructor value replaces
	 * this default.
	 */
	private String macAddress = "00-00-00-00-00-00";

	private int tag;

	/**
	 * Set by checkRegisted from the probe connection and read by buildRegistionMsg, so a
	 * registration message can only be built after a probe has connected.
	 */
	private InetAddress ownAddress;

	public SamsungDevice2(TcpClientFactory tcpFactory, LoggerFactory loggerFactory, String tvModel, String macAddress) {
		super(tcpFactory, loggerFactory);

		this.tvModelName = tvModel;
		this.modelName = "aioRemote";
		this.macAddress = macAddress;
	}

	@Override
	public synchronized ExecuteCommandResultEvent sendCommand(Command command) {
		ExecuteCommandResultEvent event = null;

		try {
			if (logger != null) {
				logger.debug("SamsungDevice send commnad: " + command.getFunction() + " mac: " + this.macAddress + " tvmodel: " + this.tvModelName);
			}

			if (command.getFunction() == null) {
				if (logger != null) {
					logger.debug("SamsungDevice send commnad: command is null");
				}
				event = new ExecuteCommandResultEvent(this, false, command, "command is null");
				return event;

			}
			String code = deviceInfo.getCode(command.getFunction());
			if (code == null) {
				if (logger != null) {
					logger.debug("SamsungDevice send commnad: code is null");
				}
				event = new ExecuteCommandResultEvent(this, false, command, "code is null");
				return event;
			}

			byte[] body = buildCommand(deviceInfo.getCode(command.getFunction()));
			if (body == null || body.length == 0) {
				if (logger != null) {
					logger.debug("SamsungDevice build command error (body is): " + (body == null ? "null" : "empty"));
				}
				event = new ExecuteCommandResultEvent(this, false, command, "body is null");
				return event;
			}
			if (logger != null) {
				logger.debug("SamsungDevice build command: " + toHex(body));
			}

			boolean reg_success = checkRegisted(tag);

			if (reg_success == false) {
				if (logger != null) {
					logger.error("SamsungDevice regist failed");
				}
			}

			tcpClient.sendRequset(body);

			// The reply is only logged; success is reported whenever this read returns without an
			// IOException.
			byte[] rsp = tcpClient.readOnePacket(1024);
			if (logger != null) {
				logger.error("SamsungDevice send commnad success with repose: " + toHex(rsp));
			}

			event = new ExecuteCommandResultEvent(this, true, command, null);
		} catch (IOException e) {
			if (logger != null) {
				logger.error("SamsungDevice send command failed", e);
			}
			event = new ExecuteCommandResultEvent(this, false, command, e.getMessage());
		} finally {
			tcpClient.disconnect();
		}
		return event;
	}

	/**
	 * Runs in two steps. A probe socket with 1000 ms connect and read timeouts learns which local
	 * address reaches the device. Then the registration message goes out over tcpClient and one
	 * reply is read. Probe errors are rethrown, so sendCommand reports them as a failed command;
	 * errors in the second step are logged and give false.
	 */
	private boolean checkRegisted(int tag) throws IOException {

		if (tcpClient == null) {
			if (logger != null) {
				logger.debug("tcp client is null");
			}
			return false;
		}

		Socket socket = new Socket();

		try {
			socket.setSoTimeout(1000);
			// Integer.parseInt throws NumberFormatException on a non-numeric port, and neither
			// this method nor sendCommand catches it.
			SocketAddress remoteAddr = new InetSocketAddress(this.ipAddress, Integer.parseInt(port));
			socket.connect(remoteAddr, 1000);
			ownAddress = socket.getLocalAddress();
			socket.close();
		} catch (SocketTimeoutException e) {
			if (logger != null) {
				logger.debug("samsungDevice check registed error: " + this.ipAddress + ":" + this.port, e);
			}
			throw e;
		} catch (IOException e) {
			if (logger != null) {
				logger.debug("samsungDevice check registed error: " + this.ipAddress + ":" + this.port, e);
			}
			throw e;
		} finally {
			try {
				socket.close();
			} catch (IOException e) {

			}
		}

		byte[] body = buildRegistionMsg();

		if (logger != null) {
			logger.debug("samsungDevice check registed message: " + toHex(body));
		}

		tcpClient.setRemoteHost(this.ipAddress);
		tcpClient.setRemotePort(Integer.parseInt(port));
		ByteArrayOutputStream buffer = null;
		try {
			// The connection stays open after this method returns, so sendCommand can send the
			// command on it.
			tcpClient.connect();
			tcpClient.sendRequset(body);
			InputStream in = tcpClient.getResponseInputStream();
			buffer = new ByteArrayOutputStream();  
			byte[] data = new byte[1024];
			int v = 0;
			// Only one read is made, so only the bytes that arrive in it, at most 1024, are
			// captured.
			if ((v = in.read(data)) != -1) {
				buffer.write(data, 0, v);
				if (buffer.size() >= 3) {
					byte[] tmp = buffer.toByteArray();
					byte[] lastThreeBytes = new byte[]{tmp[tmp.length-3], tmp[tmp.length-2], tmp[tmp.length-1]}; 
					if (Arrays.equals(lastThreeBytes, this.REMOTE_REG_RESP_END)) {
						
					}
				}	
			}
			byte[] response = buffer.toByteArray();
			
			try {
				buffer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// An immediate end of stream leaves the buffer empty, which counts as registered.
			if (response == null || response.length == 0) {
				if (logger != null) {
					logger.debug("samsungDevice check registed response is " + (response == null ? "null" : "empty"));
				}
				return true;
			}

			if (logger != null) {
				logger.debug("samsungDevice check registed response: " + toHex(response));
			}

			// validate the response
			if (toHex(response).equals(REMOTE_REG_RESP)) {
				return true;
			}
			if (logger != null) {
				logger.debug("samsungDevice check registed response is not equal to standard response: " + toHex(response));
			}
			return true;
		} catch (SocketTimeoutException e) {
			if (logger != null) {
				logger.debug("samsungDevice check registed error: " + this.ipAddress + ":" + this.port, e);
			}
			return false;
		} catch (SocketException e) {
			if (logger != null) {
				logger.debug("samsungDevice check registed error: " + this.ipAddress + ":" + this.port, e);
			}
			return false;
		} catch (IOException e) {
			if (logger != null) {
				logger.debug("samsungDevice check registed error: " + this.ipAddress + ":" + this.port, e);
			}
			return false;
		} 
	}

	/**
	 * The message is the header bytes, then a 2-byte payload length, then the payload. The payload
	 * is the marker 0x64 0x00 followed by the Base64 local address, MAC text and model name, each
	 * preceded by a 2-byte length. All lengths are low byte first. ownAddress must already be set,
	 * or getHostAddress throws NullPointerException.
	 */
	private byte[] buildRegistionMsg() {
		byte[] head = toByte(REMOTE_REG_HEADER);

		byte[] ip = Utils.Base64.encodeToByte(ownAddress.getHostAddress().getBytes(), false);

		byte[] id = Utils.Base64.encodeToByte(macAddress.getBytes(), false);

		byte[] name = Utils.Base64.encodeToByte(modelName.getBytes(), false);
		// The 4 covers the payload marker and the address length field, and each 2 is a length
		// field. For example, encodings of 12, 24 and 12 bytes give 4+12+2+24+2+12 = 56, written
		// below as 0x38 0x00.
		int payloadlength = 4 + ip.length + 2 + id.length + 2 + name.length; // payload_header

		// Only 16 bits are written, so lengths above 65535 lose their upper bits.
		byte[] p = new byte[] { (byte) (payloadlength), (byte) (payloadlength >> 8) };
		byte[] payloadHeader = new byte[] { (byte) 0x64, 0x00 };
		byte[] ipSize = new byte[] { (byte) ip.length, (byte) (ip.length >> 8) };
		byte[] idSize = new byte[] { (byte) id.length, (byte) (id.length >> 8) };
		byte[] nameSize = new byte[] { (byte) name.length, (byte) (name.length >> 8) };

		ByteBuffer bf = ByteBuffer.allocate(head.length + 2 + payloadlength);
		bf.put(head).put(p).put(payloadHeader);
		bf.put(ipSize).put(ip).put(idSize).put(id).put(nameSize).put(name);
		return bf.array();

	}

	/**
	 * Codes shorter than 20 characters are treated as key text and wrapped by text2Byte; longer
	 * ones are treated as hex digits and converted by toByte. The test uses the untrimmed length,
	 * so surrounding spaces can push a short key into the hex branch. The frame is
	 * COMMAND_HEADER's bytes followed directly by the key bytes.
	 */
	private byte[] buildCommand(String command) {
		byte[] header = toByte(COMMAND_HEADER);
		byte[] key = null;

		if (command.length() < 20) {
			key = text2Byte(command.trim());
		} else {
			key = toByte(command.trim());
		}

		ByteBuffer bf = ByteBuffer.allocate(header.length + key.length);

		bf.put(header).put(key);
		return bf.array();
	}

	/**
	 * Builds a 7-byte prefix followed by the Base64 of the text. Byte 5 holds the encoded length,
	 * byte 0 holds that length plus 5, and the rest stay zero. For example, 12 encoded bytes give
	 * 17,0,0,0,0,12,0 then the 12 bytes, 19 in all. The casts keep only the low 8 bits of each
	 * length.
	 */
	public static byte[] text2Byte(String textString) {
		byte[] header2 = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

		byte[] data = Utils.Base64.encodeToByte(textString.getBytes(), false);

		header2[5] = (byte) data.length;

		header2[0] = (byte) (header2[5] + 5);

		ByteBuffer bf = ByteBuffer.allocate(header2.length + data.length);
		bf.put(header2).put(data);

		return bf.array();
	}

	/**
	 * Parses each pair of hex digits into one byte, so "0aff" gives 0x0a, 0xff. An odd final digit
	 * is dropped by the integer division, and a non-hex pair throws NumberFormatException.
	 */
	public static byte[] toByte(String hexString) {
		int len = hexString.length() / 2;
		byte[] result = new byte[len];
		for (int i = 0; i < len; i++)
			result[i] = Integer.valueOf(hexString.substring(2 * i, 2 * i + 2), 16).byteValue();
		return result;
	}

	private final static String HEX = "0123456789abcdef";

	/**
	 * Null gives an empty string; otherwise each byte becomes two lowercase digits.
	 */
	private static String toHex(byte[] buf) {
		if (buf == null)
			return "";
		StringBuffer result = new StringBuffer(2 * buf.length);
		for (int i = 0; i < buf.length; i++) {
			appendHex(result, buf[i]);
		}
		return result.toString();
	}

	private static void appendHex(StringBuffer sb, byte b) {
		// Masking with 0x0f after the shift keeps negative bytes in range: -1 gives digits 15 and
		// 15, so "ff".
		sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
	}
}
