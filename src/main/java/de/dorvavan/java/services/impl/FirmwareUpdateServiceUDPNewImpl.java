/*
 * Flashes a firmware image to a gateway over UDP. startService runs the work on a background
 * daemon thread. That thread splits the file into gateway packets and, where a matching RF section
 * exists, RF packets. It then opens a UDP socket on the gateway's local interface and picks
 * unicast or broadcast. statFlashFirmware sends the SET/AUTH/UPD message unless the gateway is in
 * BL state, pushes each gateway packet and waits for its acknowledgement, waits for the gateway to
 * return, then pushes RF packets and checks the RF CRC. The fields udpSocket, file and gateway
 * carry state between these steps, and outcomes reach the caller only through listener events.
 */
package de.dorvavan.java.services.impl;

import de.dorvavan.java.services.FirmwareUpdateService;
import de.dorvavan.java.services.GatewayDiscoveryService;
import de.dorvavan.java.services.GatewayDiscoveryServiceFactory;
import de.dorvavan.java.services.GatewaySettingService;
import de.dorvavan.java.services.event.AuthErrorEvent;
import de.dorvavan.java.services.event.FWUpdateErrorEvent;
import de.dorvavan.java.services.event.FWUpdateServiceShutdownEvent;
import de.dorvavan.java.services.event.GatewayDiscoveryEvent;
import de.dorvavan.java.services.event.GatewayErrorEvent;
import de.dorvavan.java.services.event.PacketTransferedEvent;
import de.dorvavan.java.services.event.TransferEndEvent;
import de.dorvavan.java.services.event.TransferStartEvent;
import de.dorvavan.java.services.listener.FWUpdateServiceListener;
import de.dorvavan.java.services.listener.GatewayDiscoveryListener;
import de.dorvavan.java.util.NetworkUtil;
import de.dorvavan.java.util.Util;
import de.dorvavan.message.Gateway;
import de.dorvavan.message.GetMessage;
import de.dorvavan.message.MessageFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;

/**
 * Each run keeps its state in instance fields, so a second startService call on the same instance
 * overwrites file, gateway and udpSocket while the first run may still be using them.
 */
public class FirmwareUpdateServiceUDPNewImpl implements FirmwareUpdateService {

	/**
	 * Milliseconds, used both as the socket receive timeout and as the per-probe timeout of
	 * isReachable.
	 */
	private static final int TIMEOUT = 2000;

	/**
	 * Number of consecutive failed attempts for one packet before flashFirmware leaves unicast for
	 * broadcast, or gives up if it is already broadcasting.
	 */
	private static final int RETRY_TIMES = 6;

	/**
	 * Computed once at class load. Code tells whether the current destination is broadcast by
	 * comparing this string with destIpAddress.getHostAddress().
	 */
	private static final String BROADCAST_ADDRESS = NetworkUtil.getBroadcastAddress();

	/**
	 * Created inside startService's worker thread, used by sendJumpMessage, sendPacket and
	 * receivePacket, and closed in statFlashFirmware's finally block.
	 */
	private DatagramSocket udpSocket;

	private static Log logger = LogFactory
			.getLog(FirmwareUpdateServiceUDPNewImpl.class);

	/**
	 * Kept so statFlashFirmware can reload RF packets from the same file after a BL-state
	 * recovery.
	 */
	private File file;

	private Gateway gateway;

	/**
	 * One entry of the header line; offset counts from the first byte after the header line, and
	 * size is in bytes.
	 */
	class Firmware {
		public String type;

		public String subtype;

		public String version;

		public long offset;

		public long size;
	}

	/**
	 * Builds a 272-byte frame: the 4-byte tag "FWU:", the six MAC bytes at indexes 4 to 9, and 262
	 * payload bytes from index 10 that the caller fills. Unfilled tail bytes stay zero, and the
	 * full 272 bytes are sent even for a short last chunk.
	 */
	private byte[] createPacket(byte[] macAddr) {
		byte[] bytes = new byte[272];
		bytes[0] = (byte) 'F';
		bytes[1] = (byte) 'W';
		bytes[2] = (byte) 'U';
		bytes[3] = (byte) ':';
		bytes[4] = macAddr[0];
		bytes[5] = macAddr[1];
		bytes[6] = macAddr[2];
		bytes[7] = macAddr[3];
		bytes[8] = macAddr[4];
		bytes[9] = macAddr[5];

		return bytes;
	}

	/**
	 * Same 272-byte layout as createPacket, but tagged "RFU:"; used only for RF firmware packets.
	 */
	private byte[] createPacket2(byte[] macAddr) {
		byte[] bytes = new byte[272];
		bytes[0] = (byte) 'R';
		bytes[1] = (byte) 'F';
		bytes[2] = (byte) 'U';
		bytes[3] = (byte) ':';
		bytes[4] = macAddr[0];
		bytes[5] = macAddr[1];
		bytes[6] = macAddr[2];
		bytes[7] = macAddr[3];
		bytes[8] = macAddr[4];
		bytes[9] = macAddr[5];

		return bytes;
	}

	/**
	 * Requires udpSocket, so it only works after startService's thread has opened it. Sends three
	 * newline-terminated lines (SET with the MAC, AUTH with the Base64 admin password, UPD with
	 * the socket's local IP plus "/80") by broadcast to port 1901. It then pauses 300 ms before
	 * returning.
	 */
	public void sendJumpMessage(Gateway gateway) throws IOException {
		if (udpSocket == null)
			throw new IOException("udpSocket is null");

		InetAddress inet = null;
		InetAddress ipAddr = InetAddress.getByName(BROADCAST_ADDRESS);
		StringBuilder sbRequest = new StringBuilder();

		sbRequest.append("SET:");
		sbRequest.append(gateway.getMacAddress());
		sbRequest.append("\n");
		sbRequest.append("AUTH:");

		String encodedPassword = Util.base64Encode(gateway.getAdminPassword());
		sbRequest.append(encodedPassword);
		sbRequest.append("\n");
		sbRequest.append("UPD:");

		// udpSocket is bound to the interface of the gateway's income socket, so UPD carries this
		// host's address on that interface.
		inet = udpSocket.getLocalAddress();
		sbRequest.append(inet.getHostAddress());
		sbRequest.append("/80");
		sbRequest.append("\n");

		logger.debug("Sending JUMP message:");
		// The log line swaps the encoded password for asterisks.
		logger.debug(sbRequest.toString().replace("AUTH:" + encodedPassword,
				"AUTH:****"));

		DatagramPacket pack = new DatagramPacket(
				sbRequest.toString().getBytes(), sbRequest.toString()
						.getBytes().length);
		pack.setAddress(ipAddr);
		pack.setPort(1901);

		udpSocket.send(pack);
		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same as the four-argument form with the header check turned on.
	 */
	public int startService(final File firmwareFile, final Gateway gateway,
			final FWUpdateServiceListener listener) {
		return startService(firmwareFile, gateway, listener, true);
	}

	/**
	 * Returns 0 at once; loading and flashing run on the new thread. Errors are reported only
	 * through listener.onErrorOccurs. A daemon thread does not keep the JVM alive, so the caller
	 * must stay running until the shutdown event arrives.
	 */
	public int startService(final File firmwareFile, final Gateway gateway,
			final FWUpdateServiceListener listener, final boolean checkHeaderValid) {
		this.file = firmwareFile;
		this.gateway = gateway;

		Thread th = new Thread(new Runnable() {
			public void run() {
				try {
					List<byte[]> gatewayFWpackets = new ArrayList<byte[]>();
					List<byte[]> rfFWpackets = new ArrayList<byte[]>();
					// Both lists are filled before any socket is opened, so a missing or malformed
					// file fails as IO_ERROR without any network traffic.
					loadFromFile(gateway, firmwareFile, gatewayFWpackets,
							rfFWpackets,checkHeaderValid);
					InetAddress interfaceAddress = gateway.getIncomeSocket()
							.getLocalAddress();
					// Binds a free port on the local address the gateway was seen through, so
					// outgoing packets use that interface.
					udpSocket = new DatagramSocket(NetworkUtil.findFreePort(),
							interfaceAddress);
					udpSocket.setSoTimeout(TIMEOUT);
					String strLocalIpaddress = NetworkUtil.getLocalIpAddress();
					InetAddress destIpAddress = null;
					if (strLocalIpaddress == null)
						strLocalIpaddress = "0.0.0.0";

					// When NetworkUtil reports the interface and gateway in one subnet, packets go
					// straight to the gateway's IP; otherwise they go to the broadcast address.
					if (NetworkUtil.isInSameSubnet(interfaceAddress
							.getHostAddress(), gateway.getIpAddress())) {
						logger
								.debug("Gateway locates in same subnet, sending by unicast.");
						destIpAddress = InetAddress.getByName(gateway
								.getIpAddress());
					} else {
						logger.debug("Gateway locates in different subnet, sending by boradcast.");
						destIpAddress = InetAddress.getByName(BROADCAST_ADDRESS);
					}

					statFlashFirmware(gateway, destIpAddress, gatewayFWpackets,
							rfFWpackets, listener);
				} catch (SocketTimeoutException e) {
					// SocketTimeoutException is a subclass of IOException, so it must be caught
					// first. It arrives when flashFirmware exhausts its retries on broadcast, and
					// is reported as TIMEOUT.
					if (listener != null) {
						FWUpdateErrorEvent event = new FWUpdateErrorEvent(this);
						event
								.setErrorReason(FWUpdateErrorEvent.FWUpdateErrorReason.TIMEOUT);
						event.message = e.getMessage();
						listener.onErrorOccurs(event);
					}
				} catch (IOException e) {
					// Every other IOException, from file loading, socket setup or the flash
					// itself, becomes IO_ERROR with the exception message.
					if (listener != null) {
						FWUpdateErrorEvent event = new FWUpdateErrorEvent(this);
						event
								.setErrorReason(FWUpdateErrorEvent.FWUpdateErrorReason.IO_ERROR);
						event.message = e.getMessage();
						listener.onErrorOccurs(event);
					}
				}
			}
		});

		th.setDaemon(true);
		th.start();

		return 0;
	}

	/**
	 * Chooses the loader by the text after the last dot, ignoring case. For example, "fw.mfb" is
	 * unpacked as a zip, while "fw.hex" or a name without a dot is read directly.
	 */
	private void loadFromFile(Gateway gateway, File file,
			List<byte[]> gatewayFWpackets, List<byte[]> rfFWpackets,boolean checkHeaderMatch)
			throws IOException {

		if (!file.exists()) {
			throw new FileNotFoundException();
		}

		String filename = file.getName();
		int idx = filename.lastIndexOf(".");

		if (idx != -1) {
			String ext = filename.substring(idx);

			if (ext != null && ext.equalsIgnoreCase(".MFB")) {
				loadFromFileFromZip(gateway, file, gatewayFWpackets,
						rfFWpackets,checkHeaderMatch);
				return;
			}
		}

		loadFromFileFromHex(gateway, file, gatewayFWpackets, rfFWpackets,checkHeaderMatch);
	}

	/**
	 * Extracts into the system temp directory the first zip entry whose name matches this gateway,
	 * then parses that extracted file exactly like a plain image.
	 */
	private void loadFromFileFromZip(Gateway gateway, File file,
			List<byte[]> gatewayFWpackets, List<byte[]> rfFWpackets,boolean checkHeaderMatch)
			throws IOException {

		if (!file.exists()) {
			throw new FileNotFoundException();
		}

		String tmpDir = System.getProperty("java.io.tmpdir");
		File tmpFolder = new File(tmpDir);
		if (!tmpFolder.exists()) {
			tmpFolder.mkdir();
		}

		byte[] buffer = new byte[1024];
		ZipInputStream zis = null;
		FileOutputStream fos = null;
		File hexFile = null;
		try {

			zis = new ZipInputStream(new FileInputStream(file));
			ZipEntry ze = zis.getNextEntry();

			while (ze != null) {

				String fileName = ze.getName();
				// Only the first matching entry is written; the break skips any later matches.
				if (filenameMatchsGateway(gateway, fileName)) {
					File newFile = new File(tmpDir + File.separator + fileName);
					// Canonical-path check rejects entry names such as "../x" that would resolve
					// outside the temp directory.
					if (!isInsideFolder(tmpFolder, newFile)) {
						throw new IOException("invalid firmware format");
					}
					System.out.println("file unzip : "
							+ newFile.getAbsoluteFile());
					// Entries inside subfolders need their parent directories created before the
					// stream can open.
					new File(newFile.getParent()).mkdirs();
					fos = new FileOutputStream(newFile);

					int len;
					// The ZipInputStream reads only the current entry and returns -1 at its end,
					// so this copies exactly one entry.
					while ((len = zis.read(buffer)) > 0) {
						fos.write(buffer, 0, len);
					}

					hexFile = newFile;
					break;
				}
				ze = zis.getNextEntry();
			}

		} catch (IOException e) {
			throw e;
		} finally {
			if (zis != null) {
				zis.closeEntry();
				zis.close();
			}
			if (fos != null) {
				fos.close();
			}
		}

		// Reached when no entry name matched, including an empty archive.
		if (hexFile == null) {
			throw new IOException("no firmware hex for this gateway");
		}

		loadFromFileFromHex(gateway, hexFile, gatewayFWpackets, rfFWpackets,checkHeaderMatch);
	}

	/**
	 * Adds a trailing separator before the prefix test, so a base of "/tmp" becomes "/tmp/" and
	 * "/tmp2/a" is not taken as inside it.
	 */
	private static boolean isInsideFolder(File folder, File f)
			throws IOException {
		String base = folder.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base += File.separator;
		}
		return f.getCanonicalPath().startsWith(base);
	}

	/**
	 * Builds an id from upper-cased hwv and swv and accepts names that contain it either joined
	 * directly or joined with "_". For example, hwv "f3" with no swv becomes "F3F0", so
	 * "fw_F3F0.hex" and "fw_F3_F0.hex" match. The search is case-sensitive on the file name, so
	 * the name must hold the upper-case form.
	 */
	private boolean filenameMatchsGateway(Gateway gateway, String filename) {
		String hwv = gateway.getHwv();
		String swv = gateway.getSWV();

		if (hwv == null)
			hwv = "";
		if (swv == null)
			swv = "";

		if (hwv.equalsIgnoreCase("F3") && swv.length() == 0) {
			swv = "F0";
		}

		String id = (hwv == null ? "" : hwv.toUpperCase())
				+ (swv == null ? "" : swv.toUpperCase());

		if (filename.contains(id))
			return true;

		if (filename.contains(hwv.toUpperCase() + "_" + swv.toUpperCase())) {
			return true;
		}

		return false;
	}

	/**
	 * Reads the image read-only. Gateway packets are always produced. RF packets are produced only
	 * when the gateway is not in BL state; in that state statFlashFirmware reloads the file after
	 * recovery to get them.
	 */
	private void loadFromFileFromHex(Gateway gateway, File file,
			List<byte[]> gatewayFWpackets, List<byte[]> rfFWpackets ,boolean checkHeaderMatch)
			throws IOException {

		if (!file.exists()) {
			throw new FileNotFoundException();
		}

		List<Firmware> firmwares = null;
		RandomAccessFile ras = null;
		try {
			ras = new RandomAccessFile(file, "r");

			boolean hasHeader = containsHeader(ras);
			if (hasHeader) {
				firmwares = processHeader(ras);
			}

			// A file without a header always passes this check, because headerMatchsGateway
			// returns true when hasHeader is false.
			if (checkHeaderMatch && !headerMatchsGateway(gateway, hasHeader, firmwares)) {
				throw new IOException("invalid firmware format");
			}

			gatewayFWpackets.addAll(getGwFirmwarePackets(gateway, hasHeader,
					firmwares, file, ras));

			if (gateway.getGatewayState() != Gateway.GatewayState.BL) {
				rfFWpackets.addAll(getRffrimwarePackets(gateway, hasHeader,
						firmwares, file, ras));
			}
		} finally {
			if (ras != null)
				ras.close();
		}
	}

	/**
	 * Works only for files with a header. It picks the first entry whose type starts with "rf" and
	 * whose subtype equals the gateway's RFV, ignoring case. No header or no such entry gives an
	 * empty list, which makes statFlashFirmware skip RF flashing and the CRC check.
	 */
	private List<byte[]> getRffrimwarePackets(Gateway gateway,
			boolean hasHeader, List<Firmware> firmwares, File file,
			RandomAccessFile ras) throws IOException {

		long startPos = 0;
		boolean findPassedRfFirmware = false;
		long endPos = file.length();
		if (hasHeader) {
			ras.seek(0);
			// readLine consumes the header line and its terminator, so the file pointer gives the
			// base for offsets. For example, a 60-character header plus "\n" gives headerLength
			// 61, and an entry with offset 0 and size 1000 spans bytes 61 to 1060.
			ras.readLine();
			long headerLength = ras.getFilePointer();

			for (int n = 0; n < firmwares.size(); n++) {
				Firmware f = firmwares.get(n);

				if (f.type.startsWith("rf")) {
					String rfversion = gateway.getRFV();
					if (rfversion.equalsIgnoreCase(f.subtype)) {
						findPassedRfFirmware = true;
						startPos = headerLength + f.offset;
						endPos = startPos + f.size;
						break;
					}
				}
			}

			if (!findPassedRfFirmware) {
				return Collections.emptyList();
			}

			List<byte[]> packets = new ArrayList<byte[]>();
			long currentPos = startPos;
			byte[] macAddr = parserMacAddress(gateway.getMacAddress());
			// Each pass reads up to 262 bytes at currentPos and advances by the count read,
			// stopping once endPos is reached. A 1000-byte section gives 262, 262, 262 and a
			// fourth chunk, so four data packets in all.
			while (currentPos < endPos) {
				byte[] packet = createPacket2(macAddr);
				ras.seek(currentPos);
				int l = ras.read(packet, 10, 262);
				currentPos += l;
				packets.add(packet);
				if (l == -1)
					break;
			}

			// A 10-byte RST frame holding only the tag and MAC always goes last. flashFirmware
			// sends it without waiting for an acknowledgement.
			byte[] bytes = new byte[10];

			bytes[0] = 'R';
			bytes[1] = 'S';
			bytes[2] = 'T';
			bytes[3] = ':';

			bytes[4] = macAddr[0];
			bytes[5] = macAddr[1];
			bytes[6] = macAddr[2];
			bytes[7] = macAddr[3];
			bytes[8] = macAddr[4];
			bytes[9] = macAddr[5];
			packets.add(bytes);

			return packets;
		}

		return Collections.emptyList();
	}

	/**
	 * With a header, takes the first entry whose type does not start with "rf". Without a header,
	 * the whole file from byte 0 is sent. If a header has only rf entries, the defaults of 0 and
	 * the file length remain, so the whole file is sent.
	 */
	private ArrayList<byte[]> getGwFirmwarePackets(Gateway gateway,
			boolean hasHeader, List<Firmware> firmwares, File file,
			RandomAccessFile ras) throws IOException {

		long startPos = 0;
		long endPos = file.length();
		if (hasHeader) {
			ras.seek(0);
			ras.readLine();
			long headerLength = ras.getFilePointer();

			for (int n = 0; n < firmwares.size(); n++) {
				Firmware f = firmwares.get(n);

				if (f.type.startsWith("rf"))
					continue;

				startPos = headerLength + f.offset;
				endPos = startPos + f.size;
				break;
			}
		} else {
			ras.seek(0);
		}

		ArrayList<byte[]> packets = new ArrayList<byte[]>();
		long currentPos = startPos;
		byte[] macAddr = parserMacAddress(gateway.getMacAddress());
		while (currentPos < endPos) {
			byte[] packet = createPacket(macAddr);
			ras.seek(currentPos);
			int l = ras.read(packet, 10, 262);
			currentPos += l;
			packets.add(packet);
			if (l == -1)
				break;
		}

		byte[] bytes = new byte[10];

		bytes[0] = 'R';
		bytes[1] = 'S';
		bytes[2] = 'T';
		bytes[3] = ':';

		bytes[4] = macAddr[0];
		bytes[5] = macAddr[1];
		bytes[6] = macAddr[2];
		bytes[7] = macAddr[3];
		bytes[8] = macAddr[4];
		bytes[9] = macAddr[5];
		packets.add(bytes);

		return packets;
	}

	/**
	 * Compares the first non-rf header entry with the gateway. In BL state, a subtype that starts
	 * with hwv is enough; otherwise the subtype must equal hwv plus swv, ignoring case. For
	 * example, with hwv "F3" and swv "F0", subtype "f3f0" passes, while "F3F1" passes only in BL
	 * state.
	 */
	private boolean headerMatchsGateway(Gateway gateway, boolean hasHeader,
			List<Firmware> firmwares) {
		String hwv = gateway.getHwv();
		String swv = gateway.getSWV();

		if (hasHeader) {
			Firmware gatewayFirmwareHeader = null;

			for (int n = 0; n < firmwares.size(); n++) {
				Firmware f = firmwares.get(n);
				if (f.type.startsWith("rf")) {
					continue;
				} else {
					gatewayFirmwareHeader = f;
					break;
				}

			}

			if (gatewayFirmwareHeader == null)
				return false;
			else {
				if (gateway.getGatewayState() == Gateway.GatewayState.BL) {
					if (gatewayFirmwareHeader.subtype.startsWith(hwv)
							|| gatewayFirmwareHeader.subtype
									.startsWith(hwv.toUpperCase()))
						return true;
				}
				if (!gatewayFirmwareHeader.subtype.equalsIgnoreCase(hwv
						+ (swv == null ? "" : swv)))
					return false;
				else
					return true;
			}
		}

		return true;
	}

	private List<Firmware> processHeader(RandomAccessFile ras)
			throws IOException {
		ras.seek(0);
		String headerLine = ras.readLine();
		int first = headerLine.indexOf("@");
		int last = headerLine.lastIndexOf("@");
		headerLine = headerLine.substring(first + 1, last);

		String[] tmps = headerLine.split("@");
		List<Firmware> list = new ArrayList<Firmware>(1);
		for (String tmp : tmps) {
			String[] tmp2 = tmp.split("_");
			Firmware f = new Firmware();
			f.type = tmp2[0];
			f.subtype = tmp2[1];
			f.version = tmp2[2];
			f.offset = Long.parseLong(tmp2[3]);
			f.size = Long.parseLong(tmp2[4]);

			list.add(f);
		}

		return list;
	}

	/**
	 * Always rewinds to 0 afterwards, so later reads start from the file's beginning. Files
	 * shorter than 7 bytes are rejected; the tag test ignores case.
	 */
	private boolean containsHeader(RandomAccessFile ras) throws IOException {
		byte[] headertag = new byte[7];
		int i = ras.read(headertag);
		ras.seek(0);
		if (i < 7) {
			throw new IOException("file format error");
		}
		String header = new String(headertag);
		if (header.equalsIgnoreCase("HEADER@"))
			return true;

		return false;
	}

	/**
	 * Expects six hyphen-separated hex groups. "0A-1B-2C-3D-4E-5F" gives bytes 0x0A to 0x5F;
	 * parsing as short before the cast lets "FF" become the byte -1.
	 */
	private byte[] parserMacAddress(String strMacAddr) {
		String[] secs = strMacAddr.split("-");
		byte[] macAddr = new byte[6];

		for (int i = 0; i < macAddr.length; i++) {
			macAddr[i] = (byte) Short.parseShort(secs[i], 16);
		}

		return macAddr;
	}

	private void statFlashFirmware(Gateway gateway, InetAddress destIpAddress,
			List<byte[]> gatewayFWpackets, List<byte[]> rfFWpackets,
			FWUpdateServiceListener listener) throws IOException {
		try {
			// A gateway already in BL state gets no SET/AUTH/UPD message.
			if (gateway.getGatewayState() != Gateway.GatewayState.BL) {
				sendJumpMessage(gateway);
			}

			String macAddress = gateway.getMacAddress();
			boolean f3hack = false;

			logger.debug("Start sending packet to Gateway.");
			// F3 gateways on x.1.9 firmware: use the 40-66 MAC prefix and send by broadcast
			if (gateway.getHwv().equalsIgnoreCase("f3")) {
				String firmwareVersion = gateway.getFWVersion();

				// Requires at least three dot-separated parts. A non-numeric first part leaves
				// firstDigt at 0, which counts as at most 1. "1.1.9" and "12.1.9" qualify; "5.1.9"
				// does not.
				String[] versionParts = firmwareVersion.split("\\.");
				int firstDigt = 0;
				try {
					firstDigt = Integer.valueOf(versionParts[0]);
				} catch (NumberFormatException nfe) {
				}

				if (versionParts[1].equals("1")
						&& versionParts[2].equals("9")
						&& (firstDigt <= 1 || firstDigt > 10)) {
					String mac = gateway.getMacAddress();
					if (mac.startsWith("00-50")) {
						macAddress = mac.replace("00-50", "40-66");
						// When set, flashFirmware sends every packet to the broadcast address.
						f3hack = true;
					}
				}
			}

			// Returns true or throws SocketTimeoutException. A throw skips the RF steps and the
			// shutdown event, and the finally block still closes the socket.
			boolean success = flashFirmware(gateway, destIpAddress,
					gatewayFWpackets, macAddress, f3hack, listener, false);

			if (success) {
				// Read before waitUntilGatewayRestart, because that method's discovery listener
				// can change the gateway's state.
				boolean isRecovery = gateway.getGatewayState() == Gateway.GatewayState.BL;
				waitUntilGatewayRestart(gateway, destIpAddress);

				if (isRecovery) {
					// Replaces the local gateway with the one found again by MAC. After ten empty
					// searches it throws IOException, which ends the run as IO_ERROR.
					GatewayInfoUpdater updater = new GatewayInfoUpdater();
					updater.gateway = gateway;
					gateway = updater.updateInfo();
				}

				if (isRecovery && gateway != null
						&& gateway.isSupportRFChip()) {
					// Reloads without the header check. rfFWpackets now receives packets chosen by
					// the refreshed RFV, provided the refreshed state is no longer BL.
					loadFromFile(gateway, file, gatewayFWpackets, rfFWpackets,false);
				}

				if (success && gateway != null && gateway.isSupportRFChip()) {

					if (rfFWpackets != null && !rfFWpackets.isEmpty()) {
						flashFirmware(gateway, destIpAddress, rfFWpackets,
								macAddress, f3hack, listener, true);
					}
				}

				// Runs only when the final destination is unicast, since the CRC query goes to the
				// gateway's IP.
				if (gateway.isSupportRFChip() && rfFWpackets != null
						&& !rfFWpackets.isEmpty()
						&& !BROADCAST_ADDRESS.equals(destIpAddress
								.getHostAddress())) {
					try {
						boolean valid = checkRfCrc(gateway);

						if (!valid && listener != null) {
							FWUpdateErrorEvent event = new FWUpdateErrorEvent(this);
							event
									.setErrorReason(FWUpdateErrorEvent.FWUpdateErrorReason.RF_CRC_ERROR);
							listener.onErrorOccurs(event);
						}
					} catch (IOException e) {
						if (listener != null) {
							FWUpdateErrorEvent event = new FWUpdateErrorEvent(this);
							event
									.setErrorReason(FWUpdateErrorEvent.FWUpdateErrorReason.UNREACHABLE);
							listener.onErrorOccurs(event);
						}
					}
				}
			}

			if (listener != null) {
				FWUpdateServiceShutdownEvent event = new FWUpdateServiceShutdownEvent(
						this);
				listener.onServiceShutdown(event);
			}
		} finally {
			// Closes the socket on every exit path, including a thrown timeout.
			udpSocket.close();
		}
	}

	/**
	 * Waits 5 s, then makes up to five attempts and returns the first answer. If all attempts
	 * fail, the last failure decides: an IOException is rethrown and reported as UNREACHABLE,
	 * while a JSONException returns false and is reported as RF_CRC_ERROR.
	 */
	private boolean checkRfCrc(Gateway gateway) throws IOException {
		int count = 5;
		Exception lastException = null;
		try {
			Thread.sleep(5000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		GatewaySettingService settingService = new GatewaySettingServiceImpl();

		while (count > 0) {
			try {
				boolean ok = settingService.isRFCrcOk(gateway.getIpAddress(),
						gateway.getPassword());
				return ok;
			} catch (SocketTimeoutException e) {
				lastException = e;
			} catch (IOException e) {
				lastException = e;
			} catch (JSONException e) {
				lastException = e;
			}
			count--;
		}

		if (lastException != null && lastException instanceof IOException) {
			throw (IOException) lastException;
		} else {
			return false;
		}
	}

	/**
	 * Never fails. For unicast it makes up to five isReachable probes of TIMEOUT ms each, stopping
	 * at the first success. count survives an exception, so the outer loop still ends after five
	 * tries. For broadcast it simply sleeps 4 s. For a BL gateway it then waits up to 5 s for a
	 * discovery report of the same MAC in a non-BL state and copies that report's state, SWV, RFF
	 * and RFV into the gateway object.
	 */
	private void waitUntilGatewayRestart(final Gateway gateway,
			InetAddress destIpAddress) {
		if (!BROADCAST_ADDRESS.equals(destIpAddress.getHostAddress())) {
			int count = 0;
			while (count < 5) {
				try {
					while (count < 5) {
						count++;
						if (destIpAddress.isReachable(TIMEOUT))
							break;
					}

					break;

				} catch (IOException e) {
				}
			}
		} else {
			try {
				Thread.sleep(4000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		try {
			if (gateway.getGatewayState() == Gateway.GatewayState.BL) {
				GatewayDiscoveryService discovery = GatewayDiscoveryServiceFactory
						.getService();
				final CountDownLatch l = new CountDownLatch(1);

				final GatewayDiscoveryListener listener = new GatewayDiscoveryListener() {

					@Override
					public void onGatewayUpdate(GatewayDiscoveryEvent event) {
						// BL-state reports are ignored, so the latch is released only once the
						// gateway reports it has left BL.
						Gateway g = event.getGateway();
						if (g.getMacAddress().equals(gateway.getMacAddress())) {
							if (g.getGatewayState() == Gateway.GatewayState.BL)
								return;
							else {
								gateway.setGatewayState(g.getGatewayState());
								gateway.setSWV(g.getSWV());
								gateway.setRFF(g.getRFF());
								gateway.setRFV(g.getRFV());

								l.countDown();
							}
						}
					}

					@Override
					public void onGatewayFound(GatewayDiscoveryEvent event) {
						Gateway g = event.getGateway();
						if (g.getMacAddress().equals(gateway.getMacAddress())) {
							if (g.getGatewayState() == Gateway.GatewayState.BL)
								return;
							else {
								gateway.setGatewayState(g.getGatewayState());
								gateway.setSWV(g.getSWV());
								gateway.setRFF(g.getRFF());
								gateway.setRFV(g.getRFV());
								
								l.countDown();
							}
						}
					}

					@Override
					public void onError(GatewayErrorEvent event) {
					}

					@Override
					public void onAuthError(AuthErrorEvent event) {
					}
				};

				discovery.addListener(listener);
				discovery.sendGetMessage();
				// Returns after 5 s even if no report came, leaving the gateway fields unchanged.
				l.await(5, TimeUnit.SECONDS);
				discovery.removeListener(listener);
			}
		} catch (IOException e) {
		} catch (InterruptedException e) {
		}

	}

	/**
	 * Stop-and-wait transfer: each packet except the last waits for its acknowledgement. After six
	 * consecutive failures on unicast, it switches to broadcast for the rest of the packets. After
	 * six more failures on broadcast, it throws. listener must be non-null, since onTransferStart
	 * and onTransferEnd are called unguarded.
	 */
	private boolean flashFirmware(Gateway gateway, InetAddress destIpAddress,
			List<byte[]> packets, String macAddress, boolean f3hack,
			FWUpdateServiceListener listener, boolean isFlashRF)
			throws SocketTimeoutException {

		TransferStartEvent event = new TransferStartEvent(this);
		event.flashRF = isFlashRF;
		event.setNumberOfPackets(packets.size());
		listener.onTransferStart(event);

		if (f3hack) {
			try {
				destIpAddress = InetAddress.getByName(BROADCAST_ADDRESS);
			} catch (UnknownHostException e) {
			}
		}
		PacketTransferedEvent packetevent = new PacketTransferedEvent(this);
		int retryCounter = 0;
		for (int i = 0; i < packets.size(); i++) {
			byte[] bytes = packets.get(i);

			while (true) {
				sendPacket(bytes, destIpAddress);
				try {
					// The last packet, the RST frame, is sent once and needs no acknowledgement.
					if (i != packets.size() - 1) {
						receivePacket(i, listener);
						if (listener != null) {
							packetevent.setPacketNumber(i);
							listener.onOnePacketTransfered(packetevent);
						}

						// Resetting on success makes RETRY_TIMES count failures per packet, not
						// over the whole transfer.
						retryCounter = 0;
					}

					break;
				} catch (SocketTimeoutException e) {
					logger.debug("AK Timeout, Retry...", e);
				} catch (IOException e) {
					logger.debug("NAK, Retry...", e);
				}

				retryCounter++;

				if (retryCounter >= RETRY_TIMES) {
					if (BROADCAST_ADDRESS
							.equals(destIpAddress.getHostAddress()))
						throw new SocketTimeoutException();

					logger
							.debug("Fail to send with unicast, trying the broadcast.");
					try {
						destIpAddress = InetAddress
								.getByName(BROADCAST_ADDRESS);
					} catch (UnknownHostException e) {
					}

					retryCounter = 0;
				}
			}
		}

		TransferEndEvent endevent = new TransferEndEvent(this);
		listener.onTransferEnd(endevent);

		return true;
	}

	/**
	 * Send failures are only logged. A lost send then shows up as a missing acknowledgement, and
	 * flashFirmware retries it.
	 */
	private void sendPacket(byte[] data, InetAddress destIpAddress) {
		DatagramPacket pac = new DatagramPacket(data, data.length);
		pac.setPort(1901);

		try {
			pac.setAddress(destIpAddress);
			udpSocket.send(pac);
		} catch (UnknownHostException e) {
			logger.error(destIpAddress.toString() + " is unknown host.", e);
		} catch (IOException e) {
			logger.error("Cannot send the UDP packet.", e);
		}
	}

	/**
	 * An acknowledgement is a 3-byte datagram: byte 0 equals 1, and bytes 1 to 2 are the packet
	 * index in little-endian order. For example, 01 05 00 acknowledges packet 5. Other datagrams
	 * are skipped, up to 30 of them. Each receive can time out after TIMEOUT ms, raising
	 * SocketTimeoutException.
	 */
	private void receivePacket(int waitForId, FWUpdateServiceListener listener)
			throws IOException {
		byte[] recvByte = null;

		recvByte = new byte[512];
		DatagramPacket recvPacket = new DatagramPacket(recvByte,
				recvByte.length);

		for (int i = 0; i < 30; i++) {
			udpSocket.receive(recvPacket);
			if (recvPacket.getLength() == 3) {
				ByteBuffer bb = ByteBuffer.allocate(2);
				bb.order(ByteOrder.LITTLE_ENDIAN);
				bb.put(recvByte[1]);
				bb.put(recvByte[2]);
				short id = bb.getShort(0);

				if (recvByte[0] == 1 && id == waitForId) {
					return;
				}
			}
		}

		throw new IOException("too many other packge");
	}

	/**
	 * The remaining FirmwareUpdateService operations all throw UnsupportedOperationException; only
	 * the startService overloads taking a listener do any work.
	 */
	@Override
	public int startService(File dir, Gateway gateway) throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setFWFileName(String fileName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void startPushing() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void shutDown() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void addFWUpdateServiceListener(FWUpdateServiceListener listener) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getPort() {
		throw new UnsupportedOperationException();
	}

	@Override
	public File getDirectory() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void run() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void sendJumpMessage() throws IOException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Finds the gateway again by MAC through broadcast searches, making up to ten rounds.
	 */
	private class GatewayInfoUpdater {
		private Gateway gateway;

		private Gateway updateInfo() throws IOException {
			int count = 10;
			while (count > 0) {
				System.out.println("update info:" + count);
				Gateway result = doSearchOnce(gateway.getMacAddress());
				if (result != null)
					return result;
				count--;
			}

			throw new IOException("can not update gateway info");
		}

		/**
		 * Broadcasts the GetMessage header to port 1901 from a fresh socket on the gateway's
		 * interface. It reads replies until one carries the target MAC or 1 s passes with no
		 * datagram. Each reply restarts that wait, so other gateways' replies extend the search.
		 * Any exception yields null.
		 */
		private Gateway doSearchOnce(String mac) {
			boolean run = true;
			Gateway result = null;
			try {
				DatagramSocket socket = new DatagramSocket(0, gateway
						.getIncomeSocket().getLocalAddress());
				socket.setBroadcast(true);
				socket.setSoTimeout(1000);

				byte[] buf = buildSearchRequest();

				DatagramPacket req = new DatagramPacket(buf, buf.length);
				req.setAddress(InetAddress.getByName(BROADCAST_ADDRESS));
				req.setPort(1901);
				socket.send(req);

				while (run) {
					byte[] buff = new byte[512];
					DatagramPacket rsp = new DatagramPacket(buff, buff.length);
					try {

						socket.receive(rsp);
						String msg = new String(rsp.getData(), 0, rsp
								.getLength(), Charset.forName("ISO-8859-1"));
						Gateway temp = parseResponse(rsp, msg, socket);
						// The MAC comparison ignores case here, unlike the exact equals used by
						// the discovery listener.
						if (temp != null
								&& temp.getMacAddress().equalsIgnoreCase(mac)) {
							gateway = temp;
							result = temp;
							run = false;
						}

					} catch (SocketTimeoutException e) {
						run = false;
					}
				}

			} catch (SocketException e) {
				e.printStackTrace();
			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return result;
		}

		private byte[] buildSearchRequest() {
			GetMessage getMessage = new GetMessage();
			return getMessage.getHeader().getBytes();
		}

		private Gateway parseResponse(DatagramPacket packet, String msg,
				DatagramSocket socket) {
			try {
				Gateway gateway = MessageFactory.getInstance().parserGateway(
						packet, msg);
				// The search socket becomes the returned gateway's income socket, so later steps
				// that read getIncomeSocket use this socket's local address.
				gateway.setIncomeSocket(socket);
				return gateway;
			} catch (Exception e) {
				// A reply that fails to parse counts as "not the target", and reading continues.
				return null;
			}
		}
	}
}
