/*
 * Encodes PE switch commands and decodes PE status replies. buildData turns an eight-character
 * address into a ten-character one by inserting "05", then appends a two-digit command.
 * parseStatus reads a colon-separated hex reply into a switch state plus current and total
 * readings, formatted with one decimal.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway;

import com.jalsavik.aiocore.utils.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * PE protocol
 */
public class PE {
    /**
     * Addresses of any other length give null.
     */
    public static String buildData(String address, String command) {
        String data = null;
        if (address.length() == 8) {
            // Example: "AB123456" with "on" gives "AB05123456" plus "01", that is "AB0512345601".
            // Commands other than on or off send "03".
            address = String.format("%s05%s", address.substring(0, 2), address.substring(2));

            String cmd = "03";
            if (command.equalsIgnoreCase("on")) cmd = "01";
            else if (command.equalsIgnoreCase("off")) cmd = "00";

            data = String.format("%s%s", address, cmd);
        }
        return data;
    }

    /**
     * Throws when Utils.checkArguments rejects the input. Otherwise the result always has the keys
     * "", "current" and "total", each holding "?" when it is unknown.
     */
    public static Map<String, String> parseStatus(String status) {
        if (!Utils.checkArguments(status)) {
            throw new IllegalArgumentException(
                    "arguments can not be null or empty.");
        }
        String state = "?";
        String currentState = "?";
        String totalState = "?";
        String[] parts = status.split(":");
        boolean ok = true;
        // The expected layout is current:total:state. A state other than "1" or "2" leaves every
        // value at "?".
        if (parts.length == 3) {
            if(parts[2].equalsIgnoreCase("1"))
                state = "on";
            else if(parts[2].equalsIgnoreCase("2"))
                state = "off";
            else
                ok = false;
            if(ok) {
                // values are hex encoded tenths
                try {
                    // Example: "E6:3E8:1" gives current "23.0", total "100.0" and state "on". A
                    // non-hex part keeps its "?". Locale.US forces a dot as the decimal separator.
                    int t = Integer.valueOf(parts[0], 16);
                    float ft = (float) t / 10f;
                    currentState = String.format(Locale.US, "%.1f", ft);
                } catch (NumberFormatException e) {
                }
                try {
                    int t = Integer.valueOf(parts[1], 16);
                    float ft = (float) t / 10f;
                    totalState = String.format(Locale.US, "%.1f", ft);
                } catch (NumberFormatException e) {
                }
            }
        }
        Map<String, String> ret = new HashMap<String, String>();
        ret.put("", state);
        ret.put("current", currentState);
        ret.put("total", totalState);
        return ret;
    }
}
