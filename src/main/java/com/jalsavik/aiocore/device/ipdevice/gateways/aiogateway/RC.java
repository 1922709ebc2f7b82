/*
 * Decodes and encodes Roiscok sensor telegrams whose last byte is a status bit field. parse takes
 * a six-character sensor id from eight-character input, and a four-character id from any other
 * input of at least six characters. It names the event after the first set bit in Command order.
 * buildData appends the two-digit hex value for a named status to an address.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway;

import com.jalsavik.aiocore.utils.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Roiscok
 */
public class RC {



    /**
     * The values are bit flags of the status byte. Declaration order sets the priority: alarm,
     * timeout, sabotage, battery. Because UNKNOW is 0xFF, any other set bit, such as 0x08, reads
     * as "Unknow".
     */
    public enum Command {

        Alarm(32, "alarm"),
        Timeout(4, "timeout"),
        Sabotage(2, "sabotage"),
        Battery(1, "battery"),
        OK(0, "ok"),

        UNKNOW(0xFF, "Unknow");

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

        public static int getCommandValue(String name) {
            for (Command d : Command.values()) {
                if (name.equalsIgnoreCase(d.name)) {
                    return d.value;
                }
            }
            return Command.UNKNOW.value;
        }
    }


    public static Map<String, String> parse(String command) {
        if (!Utils.checkArguments(command))
            return null;
        try {
            // Exactly eight characters: the sensor is characters 0–5 and the status byte is
            // characters 6–7.
            if (command.length() == 8) {
                Map<String, String> result = new HashMap<String, String>();

                result.put("sensortype", "RC");

                result.put("sensor", command.substring(0, 6));
                result.put("sensorname", "Roiscok Sensor");

                // Examples: 0x24 gives "alarm", 0x06 gives "timeout", 0x08 gives "Unknow", and
                // 0x00 gives "ok".
                int t = Integer.parseInt(command.substring(6, 8), 16);

                // the first matching status bit names the event
                String eventname = "Unknow";
                for (Command d : Command.values()) {
                    if (t == 0) {
                        eventname = "ok";
                        break;
                    }
                    if ((t & d.value) != 0) {
                        eventname = d.name;
                        break;
                    }
                }

                result.put("event", command.substring(6, 8));
                result.put("eventname", eventname);

                return result;
            } else if (command.length() >= 6) {
                Map<String, String> result = new HashMap<String, String>();

                result.put("sensortype", "RC");

                result.put("sensor", command.substring(0, 4));
                result.put("sensorname", "Roiscok Sensor");

                int t = Integer.parseInt(command.substring(4, 6), 16);

                String eventname = "Unknow";
                for (Command d : Command.values()) {
                    if (t == 0) {
                        eventname = "ok";
                        break;
                    }
                    if ((t & d.value) != 0) {
                        eventname = d.name;
                        break;
                    }
                }

                result.put("event", command.substring(4, 6));
                result.put("eventname", eventname);

                return result;
            }
        } catch (Exception e) {
            return null;
        }
        // Reached for input shorter than six characters.
        return null;
    }

    public static String buildData(String address, String command) throws IllegalArgumentException {
        if (!Utils.checkArguments(address, command)) {
            throw new IllegalArgumentException(
                    "arguments can not be null or empty.");
        }
        // An unknown status name maps to 0xFF and yields null. "ok" maps to 0 and is sent as "00".
        byte status = (byte) Command.getCommandValue(command);
        if (status == (byte) 0xFF)
            return null;

        // Example: "A1B2C3" with "alarm" gives "A1B2C320".
        return String.format(Locale.US, "%s%02x", address, status);
    }

}
