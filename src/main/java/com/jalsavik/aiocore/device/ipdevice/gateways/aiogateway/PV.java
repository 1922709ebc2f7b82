/*
 * Recognises ABUS Privest telegrams. parse keeps the first eight characters as the sensor id and
 * reports empty event fields.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway;

import com.jalsavik.aiocore.utils.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * ABUS
 */
public class PV {
    public static Map<String, String> parse(String command) {
        if (!Utils.checkArguments(command)) {
            return null;
        }
        try {
            // Anything shorter than eight characters gives null. Longer input is truncated to its
            // first eight characters.
            if (command.length() < 8) {
                return null;
            }
            Map<String, String> result = new HashMap<String, String>();

            result.put("sensortype", "PV");

            String sensorname = "ABUS Privest";

            result.put("sensor", command.substring(0, 8));
            result.put("sensorname", sensorname);

            String event = "";
            String eventname = "";

            result.put("event", event);
            result.put("eventname", eventname);

            return result;
        } catch (Exception e) {
            return null;
        }
    }
}
