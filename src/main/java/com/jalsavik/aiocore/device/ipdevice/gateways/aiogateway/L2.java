/*
 * Handles the L2 LED-controller protocol. parse wraps any received string of six or more
 * characters into a map with fixed names. buildData packs a hex address and a Command value into
 * eight lowercase hex digits. Some command values exceed one byte, and they reach into the address
 * bits.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway;

import com.jalsavik.aiocore.utils.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * L2 protocol
 */
public class L2 {
    /**
     * Power and PowerOff share 0x02, so getCommandName(0x02) returns "power".
     */
    public enum Command {
        Power(0x02, "power"),
        PowerOn(0x01, "powerOn"),
        PowerOff(0x02, "powerOff"),
        Left(0x05, "left"),
        Left_hold(0x07, "left_hold"),
        Right(0x06, "right"),
        Up(0x03, "up"),
        Down(0x04, "down"),
        Red(0x198, "red"),
        Purple(0x028, "purple"),
        Blue(0x050, "blue"),
        Cyan(0x098, "cyan"),
        Green(0x0F0, "green"),
        Yellow(0x150, "yellow"),
        White(0x006, "white"),
        Orange(0x170, "orange"),
        Auto(0x007, "auto"),

        UNKNOW(0x00, "Unknow");

        public final int value;
        public final String name;

        Command(int value, String name) {
            this.value = value;
            this.name = name;
        }

        public static String getCommandName(int value) {
            for (Command d : Command.values()) {
                if (value == d.value) {
                    return d.name;
                }
            }
            return Command.UNKNOW.name;
        }

        /**
         * name must be non-null. A name match comes first, case-insensitively. Otherwise hex
         * capped at 0x1f8 is used, so "red" gives 0x198 and "1ff" gives 0x1f8. Text that is not
         * hex gives 0.
         */
        public static int getCommandValue(String name) {
            for (Command d : Command.values()) {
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
            return Command.UNKNOW.value;
        }

    }

    public static Map<String, String> parse(String command) {
        if (!Utils.checkArguments(command))
            return null;
        try {
            if (command.length() < 6) {
                return null;
            }

            Map<String, String> result = new HashMap<String, String>();

            result.put("sensortype", "L2");

            String sensorname = "LED Controller 2";

            // The sensor and event both repeat the first six characters, and the event name is
            // always "Unknow".
            result.put("sensor", command.substring(0, 6));
            result.put("sensorname", sensorname);

            result.put("event", command.substring(0, 6));
            result.put("eventname", "Unknow");

            return result;
        } catch (Exception e) {
            return null;
        }
    }


    public static String buildData(String command, String address) {
        if(command==null || command.equals( "")){
            return null;
        }
        if (address == null || address.equals( ""))
            return null;
        // Unknown command text resolves to 0 instead of failing.
        int cmd = Command.getCommandValue(command);
        int adr = 0;
        try {
            adr = Integer.parseInt(address, 16);
        } catch (NumberFormatException e) {
            return null;
        }

        // Keeps 24 bits and clears bit 0. A command value above 0xFF carries into that cleared bit
        // once shifted.
        adr &= 0xFFFFFE;

        // Example: "123457" with "up" gives 0x123456 << 8 + 3 = 0x12345603. With "red" it gives
        // 0x12345600 + 0x198 = 0x12345798.
        adr = (adr << 8) + cmd;

        String data = Integer.toHexString(adr).toLowerCase();
        // Left-pads with zeros to a fixed eight hex digits.
        while (data.length() < 8) {
            data = '0' + data;
        }

        if (data.length() > 8) {
            data = data.substring(data.length() - 8);
        }

        return data;

    }
}
