package standin;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/**
 * The gateway stand-in's EEPROM functions. Its EEPROM (1024 bytes) holds its settings as
 * "name=value" lines, the rest 0xFF; its RF EEPROM (256 bytes) is kept as hex in the setting
 * "rfEEPROM". {@code getEEP&addr=n} / {@code getRFEEP&addr=n} answer
 * {@code {"SIZE":size,"DATA":"hex"}} with up to 128 bytes from address n;
 * {@code setEEP&addr=n&data=hex} / {@code setRFEEP} write bytes, which the settings take on only
 * at {@code restart}.
 */
public class GatewayEEPFunctions {

	private static final int EEPROM_SIZE = 1024;
	private static final int RF_EEPROM_SIZE = 256;
	private static final int BLOCK = 128;
	private static final String RF_EEPROM = "rfEEPROM";

	public static void register(GatewayStandIn gateway) {
		Map<String, String> settings = gateway.settings;
		byte[][] written = new byte[1][];
		gateway.function("getEEP", request -> read(written[0] != null ? written[0] : eeprom(settings), request));
		gateway.function("getRFEEP", request -> read(rfEeprom(settings), request));
		gateway.function("setEEP", request -> {
			if (written[0] == null)
				written[0] = eeprom(settings);
			return write(written[0], request);
		});
		gateway.function("setRFEEP", request -> {
			byte[] rf = rfEeprom(settings);
			String reply = write(rf, request);
			settings.put(RF_EEPROM, hex(rf, 0, rf.length));
			return reply;
		});
		gateway.function("restart", request -> {
			if (written[0] != null) {
				String rf = settings.get(RF_EEPROM);
				settings.clear();
				int end = 0;
				while (end < written[0].length && written[0][end] != (byte) 0xFF)
					end++;
				for (String line : new String(written[0], 0, end, StandardCharsets.UTF_8).split("\n")) {
					int eq = line.indexOf('=');
					if (eq > 0)
						settings.put(line.substring(0, eq), line.substring(eq + 1));
				}
				if (rf != null)
					settings.put(RF_EEPROM, rf);
				written[0] = null;
			}
			return GatewayStandIn.SUCCESS;
		});
	}

	private static byte[] eeprom(Map<String, String> settings) {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> setting : new TreeMap<>(settings).entrySet()) {
			if (!setting.getKey().equals(RF_EEPROM))
				text.append(setting.getKey()).append('=').append(setting.getValue()).append('\n');
		}
		byte[] eeprom = new byte[EEPROM_SIZE];
		Arrays.fill(eeprom, (byte) 0xFF);
		byte[] bytes = text.toString().getBytes(StandardCharsets.UTF_8);
		System.arraycopy(bytes, 0, eeprom, 0, Math.min(bytes.length, EEPROM_SIZE));
		return eeprom;
	}

	private static byte[] rfEeprom(Map<String, String> settings) {
		byte[] rf = new byte[RF_EEPROM_SIZE];
		Arrays.fill(rf, (byte) 0xFF);
		String hex = settings.get(RF_EEPROM);
		for (int i = 0; hex != null && i < Math.min(RF_EEPROM_SIZE, hex.length() / 2); i++)
			rf[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return rf;
	}

	private static String read(byte[] memory, HttpStandIn.Request request) {
		int addr = Integer.parseInt(request.query("addr"));
		if (addr < 0 || addr >= memory.length)
			return GatewayStandIn.ERROR + "02,address out of range";
		return GatewayStandIn.SUCCESS + "{\"SIZE\":" + memory.length + ",\"DATA\":\"" + hex(memory, addr, Math.min(memory.length, addr + BLOCK)) + "\"}";
	}

	private static String write(byte[] memory, HttpStandIn.Request request) {
		int addr = Integer.parseInt(request.query("addr"));
		String data = request.query("data");
		if (addr < 0 || addr + data.length() / 2 > memory.length)
			return GatewayStandIn.ERROR + "02,address out of range";
		for (int i = 0; i < data.length() / 2; i++)
			memory[addr + i] = (byte) Integer.parseInt(data.substring(2 * i, 2 * i + 2), 16);
		return GatewayStandIn.SUCCESS;
	}

	private static String hex(byte[] bytes, int from, int to) {
		StringBuilder hex = new StringBuilder();
		for (int i = from; i < to; i++)
			hex.append(String.format("%02X", bytes[i]));
		return hex.toString();
	}
}
