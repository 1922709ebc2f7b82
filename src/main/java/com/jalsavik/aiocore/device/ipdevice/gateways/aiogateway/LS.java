/*
 * Handles the LS LED-controller protocol, whose codes are three hex characters. parse splits a
 * received string into a three-character sensor id and a three-character event code. buildData
 * appends a command's code to an address. Command maps names and codes both ways,
 * case-insensitively.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway;

import com.jalsavik.aiocore.utils.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * LS protocol
 */
public class LS {
    public enum Command {
        Power("0C0", "power"),
        Up("003", "up"),
        Down("00C", "down"),
        Play_pause("030", "play_pause"),
        Red("00F", "red"),
        Green("033", "green"),
        Blue("0C3", "blue"),
        White("03C", "white"),
        Orange("0CC", "orange"),
        Yellow("0F0", "yellow"),
        Cyan("303", "cyan"),
        Purple("C03", "purple"),
        Auto("30C", "auto"),
        Jump3("C0C", "jump3"),
        Fade3("C30", "fade3"),
        Flash("CC0", "flash"),
        Jump7("3C0", "jump7"),
        Fade7("300", "fade7"),
        SpeedUp("330", "speedUp"),
        SpeedDown("C00", "speedDown"),

        UNKNOW("000", "Unknow");

        public final String value;
        public final String name;

        Command(String value, String name) {
            this.value = value;
            this.name = name;
        }

        /**
         * An unmatched code, and also "000", gives "Unknow".
         */
        public static String getCommandName(String value) {
            for (Command d : Command.values()) {
                if (value.equalsIgnoreCase(d.value)) {
                    return d.name;
                }
            }
            return Command.UNKNOW.name;
        }

        /**
         * An unmatched name yields "000", the UNKNOW code.
         */
        public static String getCommandValue(String name) {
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
            // Inputs shorter than six characters are rejected. Characters beyond the sixth are
            // ignored.
            if (command.length() < 6) {
                return null;
            }

            Map<String, String> result = new HashMap<String, String>();

            result.put("sensortype", "LS");

            result.put("sensor", command.substring(0, 3));
            result.put("sensorname", "LED Controller");

            // Example: "1A2C0C" gives sensor "1A2", event "C0C" and eventname "jump3".
            result.put("event", command.substring(3, 6));
            result.put("eventname", Command.getCommandName(command.substring(3, 6)));

            return result;
        } catch (Exception e) {
            return null;
        }
    }


    public static String buildData(String command, String address) {
        String cmd = "000";
        if (command == null || address == null)
            return null;
        // The address is used as given. For example "1A2" with "Up" gives "1A2003", and an unknown
        // command appends "000".
        cmd = Command.getCommandValue(command.toLowerCase());
        return address + cmd;
    }
}
