/*
 * Builds an MC send string by appending "5" for on or "4" for off to a five-character address,
 * case-insensitively. Any other input gives null.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway;

/**
 * MC protocol
 */
public class MC {
    public static String buildData(String address, String command) {
        String data = null;
        if (address.length() == 5) {
            if (command.equalsIgnoreCase("on")) data = address + "5";
            else if (command.equalsIgnoreCase("off")) data = address + "4";
        }
        return data;
    }
}
