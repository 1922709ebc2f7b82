/*
 * Turns device commands into KNX group writes sent through a tunneling client, and reads group
 * values back to report device states. sendCommand checks the device fields and hands off to
 * executeCommnad, which parses the type, the command and a semicolon-separated address list. For
 * relative and toggle commands it may read the current value first, then builds the payload in
 * sendKNXCommand, opening a connection for each operation and closing it afterwards. Replies come
 * back through onCommandConfirm and onStatusIndicate, which release latches the sending thread
 * waits on; the expected address, type and decoded status sit in shared single-slot fields between
 * the two sides. getStates prefers a short-lived buffer filled by MOVE_TO and SET_TO writes and
 * otherwise reads each state address over the bus.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways;

import com.jalsavik.aiocore.Command;
import com.jalsavik.aiocore.ExecuteCommandResultEvent;
import com.jalsavik.aiocore.UpdateStatesResultEvent;
import com.jalsavik.aiocore.device.Device;
import com.jalsavik.aiocore.device.ipdevice.gateways.KNXDeviceConstant.KNXDeviceCommand;
import com.jalsavik.aiocore.device.ipdevice.gateways.KNXDeviceConstant.KNXDeviceType;
import com.jalsavik.aiocore.device.ipdevice.gateways.knx.KNXUtil;
import com.jalsavik.aiocore.device.ipdevice.gateways.knx.cemi.frames.L_Data_cEMI;
import com.jalsavik.aiocore.device.ipdevice.gateways.knx.knxnetip.client.KNXClientCallback;
import com.jalsavik.aiocore.device.ipdevice.gateways.knx.knxnetip.client.KNXClientTunneling;
import com.jalsavik.aiocore.logger.LoggerFactory;
import com.jalsavik.aiocore.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class KNXGateway extends Gateway implements StateDevice, KNXClientCallback {

	/**
	 * Milliseconds sendKNXCommand waits for a tunneling confirm; when it runs out the method
	 * returns normally anyway.
	 */
	private static final int COMMAND_TIMEOUT = 5000;
	/**
	 * Milliseconds getState waits for a matching status indication before giving up with null.
	 */
	private static final int STATUS_TIMEOUT = 5000;

	private LoggerFactory loggerFactory;

	/**
	 * Local endpoint handed to the tunneling client; stays null when the instance is built without
	 * an address.
	 */
	private InetSocketAddress local_socket;
	/**
	 * Created on the first connnect and reused for every later connection and disconnection.
	 */
	private KNXClientTunneling client;

	/**
	 * Replaced before each frame send and counted down by onCommandConfirm.
	 */
	private CountDownLatch commandLatch;
	/**
	 * Replaced before each read and counted down only when onStatusIndicate decodes a value for
	 * the expected address.
	 */
	private CountDownLatch statusLatch;
	
	/**
	 * Set to null before each read so a frame left over from an earlier read is never taken as the
	 * answer.
	 */
	private byte[] currentStatusFrame;
	
	/**
	 * Keyed by toAddrString of the four addresses; each value is {percent value, write time in
	 * milliseconds}.
	 */
	private Map<String, String[]> statusBuffer;
	private static final long STATEBUFFER_EXPIRE_TIMEOUT = 6 * 1000;

	/**
	 * Volatile because getState writes these on the calling thread while onStatusIndicate, called
	 * by the client, reads or writes them.
	 */
	private volatile KNXDeviceType expectedDeviceType;
	private volatile int expectedStatusAddress;
	private volatile String expectedStatus;

	public KNXGateway(LoggerFactory factory) {
		super();
		statusBuffer = new ConcurrentHashMap<>();
		if (factory != null)
			this.logger = factory.getLogger(LoggerFactory.LoggerType.DEFAULT, KNXGateway.class);
		this.loggerFactory = factory;
	}

	/**
	 * A free local port is picked for the tunnel endpoint, with 3671 used when getFreePort reports
	 * -1; an IllegalArgumentException from InetSocketAddress is printed and leaves local_socket
	 * null.
	 */
	public KNXGateway(InetAddress address, int port, LoggerFactory factory) throws IllegalArgumentException {
		super();

		try {
			if (address != null) {
				int freeport = getFreePort();
				if (freeport <= 0)
					freeport = 3671;

				this.local_socket = new InetSocketAddress(address.getHostAddress(), freeport);
			}
		} catch (IllegalArgumentException ex) {
			ex.printStackTrace();
		}
		
		statusBuffer = new ConcurrentHashMap<>();
				
		if (factory != null)
			this.logger = factory.getLogger(LoggerFactory.LoggerType.DEFAULT, KNXGateway.class);
		this.loggerFactory = factory;
	}

	@Override
	public synchronized ExecuteCommandResultEvent sendCommand(Command command) {
		Device device = (Device) command.getParameter("device");

		String type = device.type;

		if (!isStringValid(type))
			return new ExecuteCommandResultEvent(this, false, command, "type is invalid");

		String address = device.address;

		if (!isStringValid(address))
			return new ExecuteCommandResultEvent(this, false, command, "address is invalid");

		String cmd = command.getFunction();

		if (!isStringValid(cmd))
			return new ExecuteCommandResultEvent(this, false, command, "cmd is invalid");

		boolean success = executeCommnad(type, address, cmd);
		return new ExecuteCommandResultEvent(this, success, command, null);
	}

	/**
	 * Returns false when the type, command, address or percent value can't be parsed, or when
	 * connecting, reading or sending fails; a sent frame whose confirm times out still counts as
	 * success.
	 */
	protected boolean executeCommnad(String type, String address, String command) {
		KNXDeviceType deviceType = KNXDeviceType.parse(type);

		if (deviceType == null)
			return false;

		KNXDeviceCommand deviceCommand = KNXDeviceCommand.parse(deviceType, command);

		if (deviceCommand == null)
			return false;

		int[] addressList = getAddress(address);

		if (addressList == null)
			return false;

		int value = 0;

		try {
			value = getCommandValue(deviceCommand, command);
		} catch (NumberFormatException ex) {
			return false;
		}
		
		//not blind, with dim down, up, toggle commnad, must get device state first		
		switch (deviceCommand) {
		// For these relative and toggle commands on non-blind types, the current value is read
		// from the state address and combined by calculateValue before sending; blinds drop
		// through to default and send without a read.
		case UP:
		case DOWN:
		case DIM_UP:
		case DIM_DOWN:
		case TOGGLE:
		case TOGGLE_TO:
			if (deviceType != KNXDeviceType.TYPE_BLIND) {
				try {
					// The read and the write share one connection, which is closed once after
					// both.
					boolean connected = connnect();
	
					if (connected) {
						byte[] v = getState(deviceType, deviceCommand, addressList);
						
						if (v != null) {
							int calculatedValue = calculateValue(deviceType, deviceCommand, v, value);
							
							sendKNXCommand(deviceType, deviceCommand, command, calculatedValue, addressList);
						} else {
							// Without a current value the command can't be computed, so it is
							// abandoned after closing the connection.
							disconnect();
							return false;
						}
						
						disconnect();
					} else
						return false;
				} catch (NumberFormatException ex) {
					ex.printStackTrace();
					return false;
				} catch (IOException ex) {
					ex.printStackTrace();
					return false;
				} catch (InterruptedException ex) {
					ex.printStackTrace();
					return false;
				}
				
				break;
			}
			//else fall to default
		default: 
			try {
				boolean connected = connnect();

				if (connected) {
					sendKNXCommand(deviceType, deviceCommand, command, value, addressList);
					disconnect();
				} else
					return false;
			} catch (NumberFormatException ex) {
				ex.printStackTrace();
				return false;
			} catch (IOException ex) {
				ex.printStackTrace();
				return false;
			} catch (InterruptedException ex) {
				ex.printStackTrace();
				return false;
			}
		}
			
		// After a send to a blind, EIS6 or dimmer the method pauses 700 ms; an interrupt during
		// the pause is printed and the result stays true.
		switch (deviceType) {
			case TYPE_BLIND:
			case TYPE_EIS6:
			case TYPE_DIMMER:	
					try {
						Thread.sleep(700);
					} catch (InterruptedException ex) {
						ex.printStackTrace();
					}					
				break;
		}

		return true;
	}
	
	/**
	 * Only a dimmer TOGGLE_TO uses the command value: a nonzero current brightness gives 0,
	 * otherwise the requested value, e.g. state 0 with "50%" (value 128) gives 128. Every other
	 * case returns the raw state byte sign-extended, which sendKNXCommand masks or adjusts.
	 */
	private int calculateValue(KNXDeviceType deviceType, KNXDeviceCommand deviceCommand, byte[] state, int value) {
		int result = 0;
		
		switch (deviceType) {
				case TYPE_DIMMER:
					if (deviceCommand == KNXDeviceCommand.TOGGLE_TO) {
						if (state[0] != 0) {
							result = 0;
						}
						else 
							result = value;
						
						return result;
					}
				break;
			}
		
		return state[0];
	}
	
	/**
	 * Sends a read (no payload) to the state address and blocks until onStatusIndicate releases
	 * the latch or STATUS_TIMEOUT passes. Returns the decoded data bytes, or null when the send
	 * isn't acknowledged, no indication arrives, or the frame's address differs.
	 */
	private byte[] getState(KNXDeviceType deviceType, KNXDeviceCommand deviceCommand, int stateGroupAddress) throws IOException, InterruptedException {
		byte[] result = new byte[1];
		
		L_Data_cEMI cEMI = new L_Data_cEMI(null, stateGroupAddress);
		
		// The latch, expected address and type are set before send, so an indication that
		// arrives before send returns is matched to this request.
		statusLatch = new CountDownLatch(1);
		
		expectedDeviceType = deviceType;
		currentStatusFrame = null;
		expectedStatus = null;
		expectedStatusAddress = stateGroupAddress;
		
		boolean success = client.send(cEMI);
		
		if (success) {
			
			boolean getIndication = statusLatch.await(STATUS_TIMEOUT, TimeUnit.MILLISECONDS);
			
			if (getIndication && currentStatusFrame != null) {
				// The destination group address sits big-endian in bytes 16 and 17, e.g. 0x0A,
				// 0x03 gives 2563.
				int addr = ((currentStatusFrame[16] & 0xff) << 8) + (currentStatusFrame[17] & 0xff);
				
				if (addr == stateGroupAddress) {
					return resolveStateFrame(deviceType, currentStatusFrame);				
				}
				
				if (logger != null) {
					this.logger.error("get states error: get state of other deivce");
					}
			}
			
			if (!getIndication) {
				if (logger != null) {
					this.logger.error("get states error: do not get status indication");
				}	
			}
		}
		else {
			if (logger != null) {
			this.logger.error("get states error: do not get tunnling ack");
			}
		}
		
		if (logger != null) {
			this.logger.error("get states error: can not get state");
		}
		
		return null;
	}
	
	/**
	 * Reads from index 1 of the list, the state group address produced by getAddress.
	 */
	private byte[] getState(KNXDeviceType deviceType, KNXDeviceCommand deviceCommand, int[] addressList) throws IOException, InterruptedException {
		if (addressList.length < 2) {
			if (logger != null) {
				this.logger.error("get states error addressList.length < 2");
			}
			
			return null;
		}
		
		int stateGroupAddress = addressList[1];
		return getState(deviceType, deviceCommand, stateGroupAddress);		
	}

	/**
	 * Returns false without trying when no ipAddress is set; the server port is fixed at 3671, and
	 * an unresolvable host surfaces as an IOException from getByName.
	 */
	protected boolean connnect() throws NumberFormatException, IOException, InterruptedException {
		if (ipAddress == null || ipAddress.isEmpty())
			return false;

		int serverPort = Integer.valueOf(3671);
		InetAddress serverIp = InetAddress.getByName(this.ipAddress);

		if (this.client == null) {
			this.client = new KNXClientTunneling(this.local_socket, 1, this.loggerFactory, this);
		}

		return this.client.connect(serverIp, serverPort);
	}

	/**
	 * Requires connnect to have run at least once so that client exists.
	 */
	protected void disconnect() {
		if (this.client.isConnected()) {
			this.client.disconnect();
		}
	}

	/**
	 * Turns a percentage such as "50%" into a 0–255 byte for TOGGLE_TO, ON_TO, MOVE_TO and SET_TO
	 * by stripping "%" and the command's data prefix, scaling by 2.55 and truncating. Positive
	 * results get +1 and are capped at 255: 50 gives 127 then 128, 100 gives 254 then 255, 101
	 * gives 257 then 255. Other commands yield 0; non-numeric text throws NumberFormatException.
	 */
	protected int getCommandValue(KNXDeviceCommand cmd, String command) throws NumberFormatException {
		if (cmd == null || command == null || command.isEmpty())
			return 0;

		int value = 0;

		String v = command;
		switch (cmd) {
		case TOGGLE_TO:
			v = command.replace("%", "");
			v = v.replace(KNXDeviceCommand.TOGGLE_TO.data, "");
			value = (int) (Float.valueOf(v) * 2.55);
			break;
		case ON_TO:
			v = command.replace("%", "");
			v = v.replace(KNXDeviceCommand.ON_TO.data, "");
			value = (int) (Float.valueOf(v) * 2.55);
			break;
		case MOVE_TO:
			v = command.replace("%", "");
			v = v.replace(KNXDeviceCommand.MOVE_TO.data, "");
			value = (int) (Float.valueOf(v) * 2.55);
			break;
		case SET_TO:
			v = command.replace("%", "");
			v = v.replace(KNXDeviceCommand.SET_TO.data, "");
			value = (int) (Float.valueOf(v) * 2.55);
			break;
		}

		if (value > 0) {
			value = (int) (value + 1.0);

			if (value > 255)
				value = 0xff;
		}

		return value;
	}

	/**
	 * Builds a KNX group-write payload: a lone byte 0x80 or 0x81 carries a one-bit value in its
	 * low bit, while two bytes carry a full data byte after 0x80. Index 0 is the main control
	 * address, 2 and 3 alternate control addresses used when nonzero; an empty payload sends
	 * nothing.
	 */
	protected void sendKNXCommand(KNXDeviceType deviceType, KNXDeviceCommand deviceCommand, final String cmd, int value,
			int[] addressList) throws IOException, InterruptedException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();

		int controlGroupAddress = addressList[0];
		int controlGroupAddress2 = addressList[2];
		int controlGroupAddress3 = addressList[3];

		byte[] command = new byte[2];
		
    // Any buffered state for this device is dropped first, so later getStates calls read the bus
    // unless MOVE_TO or SET_TO refill it below.
    removeStateFromBuffer(addressList);		
    
		int groupaddress = controlGroupAddress;

		switch (deviceType) {
			case TYPE_BLIND:
				switch (deviceCommand) {
				// Blind UP and DOWN go to the third control address when set, MOVE_UP and
				// MOVE_DOWN to the second, else the main one.
				case UP:
					if (controlGroupAddress3 != 0)
						groupaddress = controlGroupAddress3;

					command[0] = (byte) 0x80;
					bo.write(command[0]);
					break;

				case DOWN:
					if (controlGroupAddress3 != 0)
						groupaddress = controlGroupAddress3;

					command[0] = (byte) 0x81;
					bo.write(command[0]);
					break;

				case MOVE_TO:
					command[0] = (byte) 0x80;
					command[1] = (byte) value;
					bo.write(command);
					
					// The byte is stored back as a percentage, e.g. 128 / 2.55 gives 50, which
					// getStates reports for STATEBUFFER_EXPIRE_TIMEOUT.
					saveToStateBuffer(addressList, (int)(value / 2.55));
					break;

				case MOVE_UP:
					if (controlGroupAddress2 != 0)
						groupaddress = controlGroupAddress2;

					command[0] = (byte) 0x80;
					bo.write(command[0]);
					break;

				case MOVE_DOWN:
					if (controlGroupAddress2 != 0)
						groupaddress = controlGroupAddress2;

					command[0] = (byte) 0x81;
					bo.write(command[0]);
					break;
				}

				break;
			case TYPE_EIS6:
				switch (deviceCommand) {				
					case UP:
						// Steps the current value up by 25 and clamps at 255, e.g. 100 gives 125
						// and 240 gives 0xff; DOWN below subtracts 25 and floors at 0.
						value = value & 0xff;
						if (value <= 230) {
							command[0] = (byte) 0x80;
							command[1] = (byte) (value + 25);
						} else {
							command[0] = (byte) 0x80;
							command[1] = (byte) 0xff;
						}
					
						// With no main control address nothing is written, so the empty stream
						// sends no frame.
						if (controlGroupAddress != 0)
							bo.write(command);
						break;
	
					case DOWN:
						value = value & 0xff;
	
						if (value >= 25) {
							command[0] = (byte) 0x80;
							command[1] = (byte) (value - 25);
						} else {
							command[0] = (byte) 0x80;
							command[1] = (byte) 0x00;
						}
	
						if (controlGroupAddress != 0)
							bo.write(command);
						break;
	
					case SET_TO:
						command[0] = (byte) 0x80;
						command[1] = (byte) value;
						
						if (controlGroupAddress != 0) {
							bo.write(command);
							saveToStateBuffer(addressList, (int)(value / 2.55));
						}
						break;
	
				} //end switch deviceCommand
			break;
		case TYPE_DIMMER:
			switch (deviceCommand) {
			
				case TOGGLE:
					// Here value is the raw current state: with a second control address a one-bit
					// write inverts it, otherwise the main address gets byte 0 for a lit dimmer
					// and 255 for a dark one.
					if (controlGroupAddress2 != 0) {
						groupaddress = controlGroupAddress2;
						
						if ((byte)value != 0x00) {
							command[0] = (byte) 0x80;
						}
						else {						
							command[0] = (byte) 0x81;
						}
						
						bo.write(command[0]);
					}
					else {
						if ((byte)value != 0x00) {
							command[0] = (byte) 0x80;
							command[1] = (byte) 0x00;
						} else {
							command[0] = (byte) 0x80;
							command[1] = (byte) 0xff;
						}
						
						bo.write(command);
					}
					
					break;
					
				case TOGGLE_TO:
					command[0] = (byte) 0x80;
					command[1] = (byte) value;
					bo.write(command);
				break;
	
				case UP:
				case DIM_UP:
					value = value & 0xff;
					if (value <= 230) {
						command[0] = (byte) 0x80;
						command[1] = (byte) (value + 25);
					} else {
						command[0] = (byte) 0x80;
						command[1] = (byte) 0xff;
					}
	
					bo.write(command);
					break;
	
				case DOWN:
				case DIM_DOWN:
					value = value & 0xff;
	
					if (value >= 25) {
						command[0] = (byte) 0x80;
						command[1] = (byte) (value - 25);
					} else {
						command[0] = (byte) 0x80;
						command[1] = (byte) 0x00;
					}
	
					bo.write(command);
					break;
	
				case ON_TO:
					command[0] = (byte) 0x80;
					command[1] = (byte) value;
					bo.write(command);
					break;
	
				case ON:
					if (controlGroupAddress2 != 0) {
						groupaddress = controlGroupAddress2;
						command[0] = (byte) 0x81;
						bo.write(command[0]);
					} else {
						command[0] = (byte) 0x80;
						command[1] = (byte) 0xff;
						bo.write(command);
					}
	
					break;
					
				// Remaining dimmer commands write a zero: the bit 0 to the second control address,
				// or byte 0 to the main one.
				default:
					if (controlGroupAddress2 != 0) {
						groupaddress = controlGroupAddress2;						
						command[0] = (byte) 0x80;
						bo.write(command[0]);
					} else {
						command[0] = (byte) 0x80;
						command[1] = (byte) 0x00;
						bo.write(command);
					}
				break;
			}
			break;
			
		case TYPE_SWITCH:
		case TYPE_EIS1:
					switch (deviceCommand) {
						case TOGGLE:
							// value is the switch's state byte, where 0x40 decodes as "off" in
							// resolveState, so 0x40 sends 0x81 and anything else 0x80.
							if (value == 0x40)
								command[0] = (byte) 0x81;
							else
								command[0] = (byte) 0x80;
							break;
						case ON:
							command[0] = (byte) 0x81;
							break;
						case OFF:
							command[0] = (byte) 0x80;
							break;
					}
					
					if (controlGroupAddress != 0) {
						bo.write(command[0]);
					}
					
					break;
			}

			byte[] r = bo.toByteArray();

			bo.close();

			// The latch is created before send so a confirm that arrives while send is still
			// running is not lost; the await's timeout result is ignored.
			if (r.length > 0) {
				commandLatch = new CountDownLatch(1);

				L_Data_cEMI cEMI = new L_Data_cEMI(r, groupaddress);

				boolean success = client.send(cEMI);

				if (success) {
					commandLatch.await(COMMAND_TIMEOUT, TimeUnit.MILLISECONDS);
				}
		} // end if r.length > 0
	}
	
	private void removeStateFromBuffer(int[] addressList) {
		String addrStr = toAddrString(addressList);
		
		statusBuffer.remove(addrStr);
	}
	
	/**
	 * The timestamp is stored as text and parsed back by getStateFromBuffer to judge expiry.
	 */
	private void saveToStateBuffer(int[] addressList, int value) {
		String addrStr = toAddrString(addressList);
		String timestamp = String.valueOf(System.currentTimeMillis());
		
		String[] r = new String[] {
			String.valueOf(value), timestamp
		};
 		
		statusBuffer.put(addrStr, r);
	}
	
	/**
	 * Joins every address with a trailing slash, e.g. {2561, 2562, 0, 0} gives "2561/2562/0/0/";
	 * save, lookup and removal all rely on this same key.
	 */
	private String toAddrString(int[] addressList) {
		StringBuilder sb = new StringBuilder();
		
		for (int i = 0; i < addressList.length; i++) {
			String t = String.valueOf(addressList[i]) + "/";
			sb.append(t);
		}
		
		return sb.toString();
	}

	/**
	 * Parses "control;state;control2;control3" with each part converted by KNXUtil.toAddress using
	 * '/' separators; absent parts stay 0. A single address serves as both control and state, and
	 * a string of five or more parts keeps only its first part, also as both. Non-empty input
	 * always yields a four-element array.
	 */
	private int[] getAddress(String address) {
		if (address == null || address.isEmpty())
			return null;

		int controlGroupAddress = 0;
		int stateGroupAddress = 0;
		int controlGroupAddress2 = 0;
		int controlGroupAddress3 = 0;

		int[] result = new int[4];

		String[] parts = address.split(";");

		if (parts.length == 4) {
			controlGroupAddress = KNXUtil.toAddress(parts[0], '/');
			stateGroupAddress = KNXUtil.toAddress(parts[1], '/');
			controlGroupAddress2 = KNXUtil.toAddress(parts[2], '/');
			controlGroupAddress3 = KNXUtil.toAddress(parts[3], '/');
		} else if (parts.length == 3) {
			controlGroupAddress = KNXUtil.toAddress(parts[0], '/');
			stateGroupAddress = KNXUtil.toAddress(parts[1], '/');
			controlGroupAddress2 = KNXUtil.toAddress(parts[2], '/');
		} else if (parts.length == 2) {
			controlGroupAddress = KNXUtil.toAddress(parts[0], '/');
			stateGroupAddress = KNXUtil.toAddress(parts[1], '/');
		} else {
			controlGroupAddress = KNXUtil.toAddress(parts[0], '/');
			stateGroupAddress = controlGroupAddress;
		}

		result[0] = controlGroupAddress;
		result[1] = stateGroupAddress;
		result[2] = controlGroupAddress2;
		result[3] = controlGroupAddress3;

		return result;
	}

	@Override
	public synchronized UpdateStatesResultEvent getStates(List<Map<String, String>> states) {
		if (states == null || states.isEmpty())
			return null;

		Map<String, String> result = new HashMap<>();

		for (Map<String, String> state : states) {
			String stateDevice = state.get("stateDevice");
			if (stateDevice == null || stateDevice.isEmpty())
				continue;

			String addresses = state.get("address");

			if (addresses == null || addresses.isEmpty()) {
				result.put(stateDevice, "?");
				continue;
			}

			String type = state.get("type");

			if (type == null || type.isEmpty()) {
				result.put(stateDevice, "?");
				continue;
			}
			
			int[] addressList = getAddress(addresses);
			
			// The buffer is checked before the type is parsed, so a buffered value is reported
			// even when the type would not parse.
			String stateInBuffer = getStateFromBuffer(addressList);
			if (stateInBuffer != null) {
				result.put(stateDevice, stateInBuffer);				
			}
			else {
				if (addressList.length < 2) {
					result.put(stateDevice, "?");
					continue;
				}
	
				KNXDeviceType deviceType = KNXDeviceType.parse(type);
	
				if (deviceType == null) {
					result.put(stateDevice, "?");
					continue;
				}
	
				int stateGroupAddress = addressList[1];
	
				boolean connected = false;
				try {
					connected = connnect();
				} catch (NumberFormatException ex) {
					if (logger != null) {
						this.logger.error("connect to knx server error" , ex);
					}
	
					connected = false;
				} catch (IOException ex) {
					if (logger != null)
						this.logger.error("connect to knx server error", ex);
	
					connected = false;
				} catch (InterruptedException ex) {
					if (logger != null)
						this.logger.error("connect to knx server error", ex);
	
					connected = false;
				}
	
				if (!connected) {
					result.put(stateDevice, "?");
					continue;
				}
	
				try {
					if (logger != null)
						this.logger.info("get next device state");
					
					// The reported value is expectedStatus, the string decoded by
					// onStatusIndicate; the returned bytes only signal that a matching answer
					// arrived.
					byte[] r = getState(deviceType, null, stateGroupAddress);
	
					if (r != null) {
						if (logger != null) 
							this.logger.error("get states return " + Utils.toHex(r));
						
						String value = expectedStatus;
												
						if (value != null)
							result.put(stateDevice, value);
						else
							result.put(stateDevice, "?");						
					} else {
						if (logger != null)
							this.logger.error("get states return null");
	
						result.put(stateDevice, "?");
					}
				} catch (IOException ex) {
					if (logger != null)
						logger.error("get states from knx server error", ex);
	
					result.put(stateDevice, "?");
				} catch (InterruptedException ex) {
					if (logger != null)
						logger.error("get states from knx server error", ex);
	
					result.put(stateDevice, "?");
				} finally {
					// Each bus read closes its own connection, so a list of N unbuffered devices
					// opens N connections.
					this.disconnect();
				}
			}
		} // end for
		
		return new UpdateStatesResultEvent(this, true, null, result);
	}
	
	/**
	 * Returns the buffered percentage, or null when nothing is stored or the entry is over 6000 ms
	 * old, in which case it is also removed; a value saved at t and read at t+6001 gives null.
	 */
	private String getStateFromBuffer(int[] addressList) {
		String addrStr = toAddrString(addressList);
		
		if (statusBuffer.containsKey(addrStr)) {
			String[] r = statusBuffer.get(addrStr);
			
			long timestamp = Long.valueOf(r[1]);
			
			long currenttime = System.currentTimeMillis();
			
			if (currenttime - timestamp > STATEBUFFER_EXPIRE_TIMEOUT) {
				statusBuffer.remove(addrStr);
				
				return null;
			}
			
			return r[0];
		}
		else 
			return null;
	}
	
	/**
	 * Byte-valued types take the data byte at offset 21, one-bit types the byte at offset 20 that
	 * also holds the bit. For EIS15 the length byte at offset 18 minus one gives the count copied
	 * from offset 21, e.g. 15 gives 14 bytes and needs a frame of at least 35 bytes; other types
	 * or short frames give null.
	 */
	private byte[] resolveStateFrame(KNXDeviceType deviceType, byte[] frame) {
		byte[] result = new byte[1];
		
		if (deviceType == null || frame == null)
			return null;
		
		switch (deviceType) {
			case TYPE_BLIND:
			case TYPE_EIS6:
			case TYPE_DIMMER:
			case TYPE_EIS13:
			case TYPE_EIS14:	
				if (frame.length <= 21)
					return null;
				result[0] = frame[21];
				return result;
			case TYPE_SWITCH:
			case TYPE_EIS1:
				if (frame.length <= 20)
					return null;
				result[0] = frame[20];
				return result;
			case TYPE_EIS15:
				if (frame.length <= 18)
					return null;
				int dataLength = (frame[18] & 0xff) - 1;
				if (dataLength < 0 || dataLength > frame.length - 21)
					return null;
				result = new byte[dataLength];
				for (int i= 0; i < result.length; i++) {
					result[i] = frame[21 + i];
				}
				return result;
		}
		
		return null;
	}
	
	/**
	 * Byte types become a percentage capped at 100 (128 gives 50), switches map 0x40 to "off" and
	 * 0x41 to "on" and anything else to null. EIS13 is one character, EIS14 a signed decimal,
	 * EIS15 the signed decimals of all bytes joined with no separator.
	 */
	private String resolveState(KNXDeviceType deviceType, byte[] value) {
		String state = null;

		switch (deviceType) {
		case TYPE_BLIND:
		case TYPE_EIS6:
		case TYPE_DIMMER:
			int s = (int) ((float) (value[0] & 0xff) / 2.55);
			if (s > 100)
				s = 100;

			state = String.valueOf(s);
			break;

		case TYPE_SWITCH:
		case TYPE_EIS1:
			if (value[0] == 0x40)
				state = "off";
			else if (value[0] == 0x41)
				state = "on";

			break;
		case TYPE_EIS13:
			state = String.valueOf((char) value[0]);
			break;
		case TYPE_EIS14:
			state = String.valueOf(value[0]);
			break;
		case TYPE_EIS15:
			StringBuilder sb = new StringBuilder();

			for (int i = 0; i < value.length; i++) {
				sb.append(value[i]);
			}

			state = sb.toString();
			break;
		default:
			state = null;
		}

		return state;
	}

	protected boolean isStringValid(String type) {
		// The literal text "null" in any letter case counts as missing.
		if (type == null || type.isEmpty() || type.equalsIgnoreCase("null"))
			return false;

		return true;
	}

	@Override
	public void onCommandConfirm() {
		// Counts down whichever command latch is current; a confirm with no send pending only
		// touches an already-released latch.
		if (commandLatch != null) {
			commandLatch.countDown();
		}
	}
	
	@Override
	public void onStatusIndicate(byte[] frame, int frameLength) {
		if (frame == null || frame.length < 18) {
			if (logger != null) {
				this.logger.error("get states error: status indication too short");
			}
			return;
		}
		
		int addr = ((frame[16] & 0xff) << 8) + (frame[17] & 0xff);
		
		if (expectedStatusAddress != addr) {
			if (logger != null) {
				this.logger.info("get states adress is different: " + Integer.toHexString(addr));
			}
		} else {
			if (logger != null) {
				this.logger.info("get states adress is same: " + Integer.toHexString(addr));
			}
			
			byte[] r = resolveStateFrame(expectedDeviceType, frame);

			if (r != null) {
				String value = resolveState(expectedDeviceType, r);

				if (value != null) {
					// expectedStatus and currentStatusFrame are set before countDown, so the
					// thread returning from await sees both values.
					expectedStatus = value;
					currentStatusFrame = frame;
					if (statusLatch != null) {
						statusLatch.countDown();
					}
				} else {
					if (logger != null) {
						this.logger.error("resolveState return null");
					}
				}
			} 
			else {
				if (logger != null) {
					this.logger.error("resolveStateFrame return null");
				}				
			}			
		}		
	}

	/**
	 * Lets the system choose a port by binding to 0, then closes the socket and returns that
	 * number; -1 signals failure.
	 */
	private int getFreePort() {
		try {
			ServerSocket server = new ServerSocket(0);
			int port = server.getLocalPort();
			server.close();
			return port;
		} catch (IOException ex) {
			return -1;
		}
	}	
}
