/*
 * Decodes and encodes Kopp radio telegrams held as hex text. parse reads a received telegram of at
 * least 18 characters into a map of sender address, command byte and device type, using Device and
 * Command for readable names. buildData assembles a twelve-character telegram from an
 * eight-character address and a command name. PROTOCOL pairs the two protocol codes with their
 * names.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway;

import com.jalsavik.aiocore.utils.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Kopp
 */
public abstract class KOPP {

    public enum PROTOCOL {
        HomeComfort(0x07, "HomeComfort"),
        HomeSecurity(0x0A, "HomeSecurity"),

        UNKNOW(-1, "Unknow");

        public final int value;
        public final String name;

        PROTOCOL(int value, String name) {
            this.value = value;
            this.name = name;
        }

        /**
         * A code other than 0x07 or 0x0A gives "Unknow".
         */
        public static String getProtocolName(int value) {
            for (PROTOCOL p : PROTOCOL.values()) {
                if (value == p.value) {
                    return p.name;
                }
            }
            return Device.UNKNOW.name;
        }
    }

    /**
     * Device-type byte read from characters 14–15 of a received telegram.
     */
    public enum Device {

        HandsenderMini(0x01, "Handsender mini"),

        HandsenderComfort(0x02, "Handsender comfort"),

        Wandschalter(0x03, "Wandschalter"),

        UPBewegungsmelder(0x04, "UP-Bewegungsmelder"),

        Schaltuhr(0x05, "Schaltuhr"),

        APBewegungsmelder(0x06, "AP-Bewegungsmelder"),

        AlarmstationKlein(0x07, "Alarmstation klein"),

        Dialer(0x08, "Dialer"),

        Wassermelder(0x09, "Wassermelder"),

        Hitzemelder(0x0A, "Hitzemelder"),

        Rauchmelder(0x0B, "Rauchmelder"),

        Gasmelder(0x0C, "Gasmelder"),

        COMelder(0x0D, "CO-Melder"),

        PC(0x10, "PC"),

        PiezoSirene(0x12, "Piezo-Sirene"),

        HandsenderBurglar(0x13, "Handsender Burglar"),

        Glasbruchmelder(0x14, "Glasbruchmelder"),

        Magnetkontakt(0x15, "Magnetkontakt"),

        BewegungsmBurglar(0x16, "Bewegungsm. Burglar"),

        UNKNOW(-1, "Unknow");


        public final int value;
        public final String name;

        Device(int value, String name) {
            this.value = value;
            this.name = name;
        }

        public static String getDeviceName(int value) {
            for (Device d : Device.values()) {
                if (value == d.value) {
                    return d.name;
                }
            }
            return Device.UNKNOW.name;
        }
    }

    /**
     * On and C30 share 0x30, Off and C20 share 0x20, and Toggle and C00 share 0x00. getCommandName
     * returns the first declared match, so 0x30 reads "on" and 0x10 reads "10".
     */
    public enum Command {

        On(0x30, "on"),
        Off(0x20, "off"),
        Toggle(0x00, "toggle"),

        C30(0x30, "30"),
        C20(0x20, "20"),
        C10(0x10, "10"),
        C00(0x00, "00"),

        UNKNOW(-1, "Unknow");

        public final int value;
        public final String name;

        Command(int value, String name) {
            this.value = value;
            this.name = name;
        }

        public static String getCommandName(int value) {
            for (KOPP.Command d : KOPP.Command.values()) {
                if (value == d.value) {
                    return d.name;
                }
            }
            return KOPP.Command.UNKNOW.name;
        }

    }

    public static Map<String, String> parse(String command) {
        if (!Utils.checkArguments(command)) {
            return null;
        }
        try {
            // Telegrams shorter than 18 characters are rejected before any substring is taken.
            if (command.length() < 18) {
                return null;
            }
            Map<String, String> result = new HashMap<String, String>();

            result.put("sensortype", "KOPP");

            String sensorname;

            // A device code not in Device gives "Unknow". Only the name is stored, not the code.
            sensorname = command.substring(14, 16);
            int device = Integer.parseInt(sensorname, 16);
            sensorname = Device.getDeviceName(device);

            String event;
            String eventname;

            // The command byte is characters 8–9. It is stored both raw and named.
            event = command.substring(8, 10);
            int e = Integer.parseInt(event, 16);
            eventname = Command.getCommandName(e);

            // The sender address is characters 2–5.
            result.put("sensor", command.substring(2, 6));
            result.put("sensorname", sensorname);

            result.put("event", event);
            result.put("eventname", eventname);

            return result;
        } catch (Exception e) {
            // Non-hex device or command text makes parseInt throw, which ends here as null.
            return null;
        }
    }

    /**
     * The parameter order is command then address, the reverse of IT.buildData. address and
     * command must be non-null.
     */
    public static String buildData(String command, String address) {
        String addr = "0000";
        String cmd = "00";
        String dev = "03";

        // An eight-character address is split into address (4), command byte (2) and device (2).
        // Any other length uses the defaults "0000", "00" and "03".
        if (address.length() == 8) {
            addr = address.substring(0, 4);
            cmd = address.substring(4, 6);
            dev = address.substring(6);
        }

        // Sets bit 7 of the command byte taken from the address. The result is lowercase, so "30"
        // becomes "b0" and "00" becomes "80".
        if (command.equals("startDim")) {
            int icmd = Integer.parseInt(cmd, 16);
            icmd |= 0x80;
            cmd = Integer.toHexString(icmd);
        } else if (command.equals("stopDim")) {
            cmd = "FF";
        } else if (command.equals("moveUp")) {
            cmd = "30";
        } else if (command.equals("moveDown")) {
            cmd = "20";
        } else if (command.equals("on")) {
            cmd = "30";
        } else if (command.equals("off")) {
            cmd = "20";
        } else if (command.equals("toggle")) {
            cmd = "00";
        } else if (command.equals("30")) {
            cmd = "30";
        } else if (command.equals("20")) {
            cmd = "20";
        } else if (command.equals("10")) {
            cmd = "10";
        } else if (command.equals("00")) {
            // A command not listed here keeps the command byte from the address.
            cmd = "00";
        }

        // Example: address "12342003" with "on" gives "123430CC0F03".
        return addr + cmd + "CC0F" + dev;
    }
}
