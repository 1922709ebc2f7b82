/*
 * Converts Intertechno codes between gateway hex strings and key/value maps. parse decodes
 * received strings, buildData encodes a dotted address and a command for sending, and
 * resolvePushState turns pushed data into one AioPushState. Two formats exist side by side. The
 * six-character form carries a family byte, a unit and a command byte. The eight- or
 * nine-character form carries a six-digit family, then a seventh hex digit whose lowest bit is the
 * on/off state, then the unit. A seven-digit family built by buildData, for example "ABCDEF0.3"
 * with "on" giving "ABCDEF13", decodes in resolvePushState back to address "ABCDEF0.3" with state
 * "on".
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway;

import com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway.push.AioPushException;
import com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway.push.AioPushState;
import com.jalsavik.aiocore.utils.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Intertechno
 */
public class IT {

    public static final String DEFAULT_TYPE = "IT";

    /**
     * Command bytes of the six-character format. 0x0E and 0x06 are the same values as the E and 6
     * digits that buildData writes and resolvePushState reads.
     */
    public enum Command_1 {
        On(0x0E, "on"),
        Off(0x06, "off"),

        UNKNOW(0x00, "Unknow");

        public final int value;
        public final String name;

        Command_1(int value, String name) {
            this.value = value;
            this.name = name;
        }

        /**
         * Linear scan over the constants. A value with no match, and also 0x00, gives "Unknow".
         */
        public static String getCommandName(int value) {
            for (IT.Command_1 d : IT.Command_1.values()) {
                if (value == d.value) {
                    return d.name;
                }
            }
            return IT.Command_1.UNKNOW.name;
        }

        /**
         * name must be non-null. A case-insensitive name match comes first. Otherwise the text is
         * read as hex and capped at 0x1f8, so "1FF" gives 0x1f8. Text that is not hex, such as
         * "zz", gives 0.
         */
        public static int getCommandValue(String name) {
            for (IT.Command_1 d : IT.Command_1.values()) {
                if (name.equalsIgnoreCase(d.name)) {
                    return d.value;
                }
            }
            try {
                int cmd = Integer.parseInt(name, 16);
                if (cmd > 0x1f8) cmd = 0x1f8;
                return cmd;
            } catch (NumberFormatException e) {
            }
            return IT.Command_1.UNKNOW.value;
        }
    }

    /**
     * Command digits of the eight- or nine-character format. They are the same D, C and E digits
     * that buildData writes after a six-digit family.
     */
    public enum Command_6 {
        On(0x0D, "on"),
        Off(0x0C, "off"),
        All_Off(0x0E, "alloff"),

        UNKNOW(0x00, "Unknow");

        public final int value;
        public final String name;

        Command_6(int value, String name) {
            this.value = value;
            this.name = name;
        }

        public static String getCommandName(int value) {
            for (Command_6 d : Command_6.values()) {
                if (value == d.value) {
                    return d.name;
                }
            }
            return Command_6.UNKNOW.name;
        }

        /**
         * Unlike Command_1, there is no hex fallback here: any unmatched name gives 0.
         */
        public static int getCommandValue(String name) {
            for (Command_6 d : Command_6.values()) {
                if (name.equalsIgnoreCase(d.name)) {
                    return d.value;
                }
            }
            return Command_6.UNKNOW.value;
        }
    }

    /**
     * Returns null for input rejected by Utils.checkArguments, for any length other than 6, 8 or
     * 9, and for any parsing failure.
     */
    public static Map<String, String> parse(String command) {
        if (!Utils.checkArguments(command))
            return null;
        try {
            if (command.length() == 6) {
                Map<String, String> result = new HashMap<String, String>();
                result.put("sensortype", DEFAULT_TYPE);

                // The sensor id is the first four characters, which is the family byte plus the
                // unit byte.
                result.put("sensor", command.substring(0, 4));
                result.put("sensorname", "Intertechno");

                // The family byte is an offset from 'A', so "02" becomes "C".
                int familiyCode = Integer.parseInt(command.substring(0, 2), 16);
                byte[] b = {(byte) (familiyCode + 'A')};

                result.put("familiycode", new String(b));
                result.put("singlecode", command.substring(2, 4));

                int t = Integer.parseInt(command.substring(4, 6), 16);
                // eventname is added only for a known command byte. 0x0E gives "on", 0x00 gives
                // "Unknow", and 0x10 leaves the key absent.
                for (IT.Command_1 d : IT.Command_1.values()) {
                    if (t == d.value) {
                        result.put("eventname", d.name);
                        break;
                    }
                }

                result.put("event", command.substring(4, 6));

                return result;
            } else if (command.length() == 8 || command.length() == 9) {
                String familiyCode = command.substring(0, 6);
                // The unit is the single character at index 7.
                String singlecode = command.substring(7, 8);

                // the family code ends with the even hex digit of the 7th character
                switch (command.charAt(6)) {
                    case '0':
                    case '1':
                        familiyCode += '0';
                        break;
                    case '2':
                    case '3':
                        familiyCode += '2';
                        break;
                    case '4':
                    case '5':
                        familiyCode += '4';
                        break;
                    case '6':
                    case '7':
                        familiyCode += '6';
                        break;
                    case '8':
                    case '9':
                        familiyCode += '8';
                        break;
                    case 'A':
                    case 'B':
                    case 'a':
                    case 'b':
                        familiyCode += 'A';
                        break;
                    case 'C':
                    case 'D':
                    case 'c':
                    case 'd':
                        familiyCode += 'C';
                        break;
                    case 'E':
                    case 'F':
                    case 'e':
                    case 'f':
                        familiyCode += 'E';
                        break;
                }

                // A seventh character that is not a hex digit matches no case and adds nothing, so
                // the code is rejected.
                if (familiyCode.length() < 7)
                    return null;

                Map<String, String> result = new HashMap<String, String>();
                result.put("sensortype", DEFAULT_TYPE);

                // The sensor id is the raw first six characters, without the derived family digit.
                result.put("sensor", command.substring(0, 6));
                result.put("sensorname", "Intertechno");

                result.put("familiycode", familiyCode);
                result.put("singlecode", singlecode);

                // Example: "ABCDEF13" gives familiycode "ABCDEF0", singlecode "3" and event "13".
                result.put("event", command.substring(6, 8));

                return result;
            }
        } catch (Exception e) {
            // Non-hex text in the six-character branch ends here as null.
            return null;
        }
        return null;
    }

    /**
     * address is "family.unit". The length of the family part selects the output layout. An
     * unrecognised command leaves the command digit at "0".
     */
    public static String buildData(String address, String command)
            throws IllegalArgumentException {
        if (!Utils.checkArguments(address, command)) {
            throw new IllegalArgumentException(
                    "arguments can not be null or empty.");
        }
        String hc = "0";
        String addr = "0";
        String cmd = "0";

        // Any address that does not split into exactly two parts keeps hc and addr at "0", so "on"
        // then yields "00E".
        String[] addrParts = address.split("\\.");
        if (addrParts.length == 2) {
            hc = addrParts[0];
            addr = addrParts[1];
        }

        // One-character family: family, unit, then command. For example "B.3" with "on" gives
        // "B3E".
        if (hc.length() == 1) {
            if ("on".equals(command))
                cmd = "E";
            else if ("off".equals(command))
                cmd = "6";
            return hc + addr + cmd;
        } else if (hc.length() == 6) {
            if ("on".equals(command))
                cmd = "D";
            else if ("off".equals(command))
                cmd = "C";
            else if ("alloff".equals(command))
                cmd = "E";
            return hc + cmd + addr;
        } else if (hc.length() == 7) {
            String c = hc.substring(6, 7);
            String cc = hc.substring(0, 6);
            int i = Integer.parseInt(c, 16);
            // Clears bit 0, so any command other than "on" encodes off. For example "ABCDEF1.3"
            // with "off" gives "ABCDEF03".
            i &= 0xfe;
            if ("on".equals(command))
                i |= 0x01;
            cmd = Integer.toHexString(i).toUpperCase();
            return cc + cmd + addr;
        }
        // Family parts of any other length produce no data.
        return null;
    }

    public static AioPushState[] resolvePushState(String data)
            throws AioPushException {
        if (data == null) {
            AioPushException e = new AioPushException("argument data is null");
            e.fillInStackTrace();
            throw e;
        }
        // Strings shorter than six characters cannot hold either format.
        if (data.length() < 6) {
            AioPushException e = new AioPushException("argument data(" + data + ") format is invalid");
            e.fillInStackTrace();
            throw e;
        }
        String adr = null;
        String state = null;
        // Six characters: the characters at index 1 and 3 form the address, and the last character
        // gives the state. For example "0B030E" gives "B.3" and "on". Last digits other than E or
        // 6 leave state null.
        if (data.length() == 6) {
            adr = data.substring(1, 2) + "." + data.substring(3, 4);
            if (data.substring(5, 6).equalsIgnoreCase("E"))
                state = "on";
            else if (data.substring(5, 6).equalsIgnoreCase("6"))
                state = "off";
        } else if (data.length() == 8 || data.length() == 9) {
            String familiyCode = data.substring(0, 6);
            String singlecode = data.substring(7, 8);

            switch (data.charAt(6)) {
                case '0':
                case '1':
                    familiyCode += '0';
                    break;
                case '2':
                case '3':
                    familiyCode += '2';
                    break;
                case '4':
                case '5':
                    familiyCode += '4';
                    break;
                case '6':
                case '7':
                    familiyCode += '6';
                    break;
                case '8':
                case '9':
                    familiyCode += '8';
                    break;
                case 'A':
                case 'B':
                case 'a':
                case 'b':
                    familiyCode += 'A';
                    break;
                case 'C':
                case 'D':
                case 'c':
                case 'd':
                    familiyCode += 'C';
                    break;
                case 'E':
                case 'F':
                case 'e':
                case 'f':
                    familiyCode += 'E';
                    break;
            }
            // adr stays null when the seventh character is not hex, so such data is rejected
            // below.
            if (familiyCode.length() == 7)
                adr = familiyCode + "." + singlecode;

            // the lowest bit of the 7th character carries the on/off state
            int v = Character.digit(data.charAt(6), 16) & 0x01;
            switch (v) {
                case 0:
                    state = "off";
                    break;
                case 1:
                    state = "on";
                    break;
            }
        }
        // Lengths 7 or above 9, an unknown six-character state digit, and a non-hex seventh
        // character all end here.
        if (adr == null || state == null) {
            AioPushException e = new AioPushException("argument data(" + data + ") format is not supported");
            e.fillInStackTrace();
            throw e;
        }
        // Always one element. The state is stored under the empty key, and the raw data is kept
        // with it.
        AioPushState[] r = new AioPushState[1];
        AioPushState s = new AioPushState(DEFAULT_TYPE, adr, data);
        s.addState("", state);
        r[0] = s;
        return r;
    }
}
