/*
 * Drives a script-based home automation gateway over HTTP: each operation becomes a short script
 * text, which is POSTed to tclrega.exe on port 8181 at the gateway's address, and the byte reply
 * is then read. sendCommand asks buildCommandScript for a script that writes one data point, such
 * as a level, switch, set point, lock, program run or button press. When the reply is non-null, it
 * records the state that command predicts in stateBuffer, with a timestamp and a hold time.
 * getStates builds one script that collects every requested data point into a states string of
 * key:type=value lines, and parseScriptResponse turns those raw values into readable states such
 * as percentages, on/off, open/closed or compass letters. For levels, heaters and keymatic locks,
 * updateBufferedState lets a freshly commanded value win over readings taken within its hold time,
 * and buildCommandScript hands its prediction to sendCommand through shared fields, which is why
 * both public entry points are synchronized.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways;

import com.jalsavik.aiocore.Command;
import com.jalsavik.aiocore.ExecuteCommandResultEvent;
import com.jalsavik.aiocore.UpdateStatesResultEvent;
import com.jalsavik.aiocore.device.Device;
import com.jalsavik.aiocore.logger.LoggerFactory;
import com.jalsavik.aiocore.transmission.http.HttpClient;
import com.jalsavik.aiocore.transmission.http.HttpClientFactory;
import com.jalsavik.aiocore.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * ipAddress, user, password, httpClient, logger and sendHttpSynRequest are used here without being
 * declared, so they come from the superclass; the constructor fills httpClient and logger from the
 * factories it is given.
 */
public class HomeMatic extends Gateway implements com.jalsavik.aiocore.device.ipdevice.gateways.StateDevice {

    //device type constants:
    private static final String SENSOR = "sensor";
    /**
     * Type names are matched against Device.data when building commands and against the type part
     * of each reply line when parsing; most checks ignore case, but several command branches and
     * the motion and sensor checks use exact equals.
     */
    private static final String FL_SWITCH_TYPE = "flswitch";
    private static final String FL_STATE = "flstate";
    private static final String TEMPERATURE = "temperature";
    private static final String HEATER_TYPE = "heater";
    private static final String HEATER_TYPE_2 = "heater2";
    private static final String WIND_SPEED = "wind_speed";
    private static final String RAIN_COUNTER = "rain_counter";
    private static final String BL_SWITCH_TYPE = "blswitch";
    private static final String BLIND_TYPE = "blind";
    private static final String BL_STATE = "blstate";
    private static final String BL_VAR_TYPE = "blvar";
    private static final String SMOKE = "smoke";
    private static final String RAINING = "raining";
    private static final String MOTION = "motion";
    private static final String CONTACT = "contact";
    private static final String KEYMATIC_TYPE = "keymatic";
    private static final String WINMATIC_TYPE = "winmatic";
    private static final String WINDOW = "window";
    private static final String WATER = "water";
    private static final String CO2 = "co2";
    private static final String WIND_DIRECTION = "wind_direction";
    private static final String AIR_PRESSURE = "air_pressure";
    private static final String HUMIDITY = "humidity";
    private static final String VAR = "var";
    private static final String BRIGHTNESS = "brightness";
    private static final String SUNSHINE_DURATION = "sunshineduration";
    private static final String WIND_DIRECTION_RANGE = "wind_direction_range";
    private static final String INTSTATE = "intstate";
    private static final String INTSWITCH = "intswitch";
    private static final String FILLING_LEVEL = "filling_level";
    private static final String CONTROL = "control";
    private static final String PROG = "prog";
    private static final String POWER = "power";
    private static final String ACTUAL_TEMPERATURE = "actual_temperature";

    //command constants:
    private static final String OPEN_COMMAND = "open";
    /**
     * Command names are matched in buildCommandScript; the parameterised commands onTo, toggleTo
     * and moveTo are recognised by prefix inline rather than through constants here.
     */
    private static final String LOCK_COMMAND = "lock";
    private static final String UNLOCK_COMMAND = "unlock";
    private static final String OFF_COMMAND = "off";
    private static final String ON_COMMAND = "on";
    private static final String DOWN_COMMAND = "down";
    private static final String UP_COMMAND = "up";
    private static final String TOGGLE_COMMAND = "toggle";
    private static final String STOP_COMMAND = "stop";
    private static final String MOVEUP_COMMAND = "moveup";
    private static final String MOVEDOWN_COMMAND = "movedown";
    private static final String PRESS_SHORT_COMMAND = "pressshort";
    private static final String PRESS_LONG_COMMAND = "presslong";
    private static final String SKSYS_RUN_COMMAND = "sksysrun";

    //state constants:
    private static final String STATE_CLOSED = "closed";
    /**
     * These are the readable states produced by parsing and predicted by commands; the same words
     * can come from either path, so buffered and parsed values compare naturally.
     */
    private static final String STATE_TILTED = "tilted";
    private static final String STATE_OPEN = "open";
    private static final String STATE_DRY = "dry";
    private static final String STATE_WET = "wet";
    private static final String STATE_WATER = "water";
    private static final String STATE_NORMAL = "normal";
    private static final String STATE_RAISED = "raised";
    private static final String STATE_OVERKILL = "overkill";
    private static final String STATE_ON = "on";
    private static final String STATE_OFF = "off";
    private static final String STATE_UNLOCKED = "unlocked";
    private static final String STATE_LOCKED = "locked";

    /**
     * The %s is filled with the inherited ipAddress; the gateway runs the POSTed body as a script
     * and answers with its variables.
     */
    private static final String HOMEMATIC_SCRIPT_REQUEST_URL = "http://%s:8181/tclrega.exe";

    /**
     * Switch state buffer
     */
    private HashMap<String, String[]> stateBuffer = new HashMap<String, String[]>();

    /**
     * These three fields are set by buildCommandScript and read once by sendCommand after a
     * successful request. stateBuffer above maps a device key to a three-element array {state,
     * time in ms, hold time in ms}.
     */
    private String switchState;
    private String switchDevice;
    private boolean isHeaterCommand;

    /**
     * Hold times in milliseconds, compared against differences of System.currentTimeMillis: 3
     * seconds after ordinary commands and 3 minutes after heater commands.
     */
    private long STATEBUFFER_UPDATA_THRESHOLD = 3000;
    private long STATEBUFFER_HEATERDATA_THRESHOLD = 180000;

    /**
     * Either factory may be null, which leaves the matching inherited field unset; parsing logs
     * through logger, so a logger is needed once replies arrive.
     */
    public HomeMatic(HttpClientFactory httpFactory, LoggerFactory loggerFactory) {
        if (httpFactory != null) {
            super.httpClient = httpFactory.getHttpClient(HttpClientFactory.HttpClientType.DEFAULT);
        }
        if (loggerFactory != null) {
            super.logger = loggerFactory.getLogger(LoggerFactory.LoggerType.DEFAULT, HomeMatic.class);
        }
    }

    /**
     * Builds the script, posts it, and reports success only when a non-null reply came back; the
     * reply content itself is not inspected. On success it records the predicted state so the next
     * poll shows the commanded value.
     */
    @Override
    public synchronized ExecuteCommandResultEvent sendCommand(Command command) {

        /*
            Process command
         */
        Device device = (Device) command.getParameter("device");

        // The function string selects the branch in buildCommandScript, for example up, onTo75% or
        // a bare number such as 40.
        String commandStr = command.getFunction();

        // The key location.device is the one under which the prediction is buffered and first
        // looked up by getBufferedState.
        String deviceStr = String.format("%s.%s", command.getLocation(), command.getDevice());
        // Device.data holds the type name (flswitch, heater, keymatic and so on) that picks the
        // data point and the value format.
        String type = device.data;
        String address = device.address;

        // Float.valueOf and Integer.valueOf inside the builder throw NumberFormatException on a
        // non-numeric command or buffered value; that becomes a failed result carrying the
        // exception message, and nothing is sent.
        String script = null;
        try {
            script = buildCommandScript(commandStr, deviceStr, type, address);
        } catch (NumberFormatException e) {
            ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, false, command, e.getMessage());
            return event;
        }

        if (script == null || script.equals("")) {
            ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, false, command, null);
            return event;
        } else {
            // A command/type pair that matches no branch still yields a script holding only the
            // declaration and the final reset of o; it is posted, and a non-null reply reports
            // success.
            byte[] rsp = doScriptRequest(script);
            // A null reply is treated as a failed request; the switch fields are left as they are
            // and get reset by the next buildCommandScript.
            if (rsp == null) {
                ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, false, command, null);
                return event;
            } else {
                // Only branches that predict a state set switchState, so toggle, press, program
                // run, move and stop commands leave the buffer untouched.
                if (switchState != null && switchDevice != null) {
                    String[] stateAndTime = new String[3];
                    stateAndTime[0] = switchState;
                    // The timestamp is taken after the reply, so the hold window starts when the
                    // gateway has answered.
                    stateAndTime[1] = String.valueOf(System.currentTimeMillis());
                    if (isHeaterCommand) {
                        // Example: heater up from 21.0 stores {"21.5", now, "180000"}, so polls
                        // during the next 3 minutes still report 21.5.
                        stateAndTime[2] = String.valueOf(STATEBUFFER_HEATERDATA_THRESHOLD);
                    } else {
                        stateAndTime[2] = String.valueOf(STATEBUFFER_UPDATA_THRESHOLD);
                    }
                    stateBuffer.put(switchDevice, stateAndTime);
                }
                // These are cleared so a stale prediction cannot be applied by a later call that
                // fails before buildCommandScript runs.
                switchDevice = null;
                switchState = null;
                isHeaterCommand = false;
                ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, true, command, null);
                return event;
            }
        }
    }

    /**
     * Turns one command for one device into script text and, as a side effect, leaves the
     * predicted state in switchState and switchDevice and the heater flag in isHeaterCommand.
     * Relative commands (up, down, toggleTo) read the buffered state to compute the new value;
     * parse errors propagate as NumberFormatException.
     */
    private String buildCommandScript(String command, String device, String type, String addr) throws NumberFormatException {

        // addr is the raw configured address; a w: or W: prefix marks a wired device.
        String address = addr;
        // The protocol name becomes the first part of the data point name, for example
        // "BidCos-RF.ADDR.LEVEL".
        String proto = "BidCos-RF";

        if (isWired(address)) {
            // Example: "w:ADDR" becomes "ADDR" with protocol BidCos-Wired.
            address = address.substring(2);
            proto = "BidCos-Wired";
        }

        // The fields are reset first, so an exception thrown below leaves no prediction from an
        // earlier command behind.
        isHeaterCommand = false;
        switchDevice = null;
        switchState = null;

        // Each branch that can predict the outcome writes it here; it is published to the fields
        // only at the end.
        String flSwitchState = null;

        // Every script starts by declaring o and reuses it for the single data point it touches.
        String script = "var o;";
        // Toggle is decided on the gateway, which reads the current value, so the result is
        // unknown here and nothing is predicted.
        if (TOGGLE_COMMAND.equalsIgnoreCase(command)) {
            if (BL_SWITCH_TYPE.equalsIgnoreCase(type) || BL_VAR_TYPE.equalsIgnoreCase(type)) {

                String value;

                // blswitch addresses a quoted STATE data point, while blvar passes the address
                // itself to GetObject as the object reference.
                if (BL_SWITCH_TYPE.equalsIgnoreCase(type)) {
                    value = String.format("\"%s.%s.STATE\"", proto, address);
                } else {
                    value = address;
                }

                script += String.format("o=dom.GetObject(%s);", value);
                // Any value above zero is treated as on and switched to 0; otherwise it is set to
                // 1.
                script += "if(o!=null){if(o.Value()>0){o.State(0);}else{o.State(1);}}\n";

            }
        } else if (UP_COMMAND.equalsIgnoreCase(command)) {
            // Levels are buffered as whole percent but written as a 0.0–1.0 fraction, so up adds
            // 10 percent per step.
            if (FL_SWITCH_TYPE.equalsIgnoreCase(type) || BLIND_TYPE.equalsIgnoreCase(type) || WINMATIC_TYPE.equalsIgnoreCase(type)) {

                String value = String.format("\"%s.%s.LEVEL\"", proto, address);
                float f = 0;

                // With no buffered state the result is "?", which selects the start value below.
                String strState = getBufferedState(device);

                // From unknown, the first up step goes to 0.1 (10 percent).
                if (strState.equals("?")) {
                    f = (float) 0.1;
                } else {
                    // Example: buffered "40" gives 0.4 + 0.1 = 0.5, sent as o.State(0.5) and
                    // buffered as "50".
                    f = Float.valueOf(strState) / 100;
                    f = f + (float) 0.1;
                }

                // Values are capped at fully open, so buffered "95" gives 1.0 and "100".
                if (f > 1f) {
                    f = 1f;
                }

                script += String.format("o=dom.GetObject(%s);", value);
                // Locale.US forces a dot decimal separator in the script; one decimal is sent, so
                // a buffered 45 sends 0.6 while 55 is buffered.
                script += String.format(Locale.US, "if(o!=null){o.State(%.1f);}\n", f);
                // The cast truncates rather than rounds when converting the fraction back to
                // percent.
                flSwitchState = String.format("%d", (int) (f * 100));

            } else if (INTSWITCH.equalsIgnoreCase(type)) {

                // intswitch writes a plain integer VALUE from 0 to 100 in steps of 5.
                String value = String.format("\"%s.%s.VALUE\"", proto, address);
                int i = 0;

                String strState = getBufferedState(device);

                // From unknown the up step gives 0, not 5.
                if (strState.equals("?")) {
                    i = 0;
                } else {
                    // Example: buffered "97" gives 102, capped to 100 below.
                    i = Integer.valueOf(strState);
                    i = i + 5;
                }

                if (i > 100) {
                    i = 100;
                }

                script += String.format("o=dom.GetObject(%s);", value);
                script += String.format(Locale.US, "if(o!=null){o.State(%d);}\n", i);
                flSwitchState = String.format("%d", i);

            } else if (HEATER_TYPE.equalsIgnoreCase(type) || HEATER_TYPE_2.equalsIgnoreCase(type)) {

                // heater writes SETPOINT and heater2 writes SET_TEMPERATURE; both step by 0.5
                // degrees.
                String value = String.format("\"%s.%s.SETPOINT\"", proto, address);
                if (HEATER_TYPE_2.equalsIgnoreCase(type)) {
                    value = String.format("\"%s.%s.SET_TEMPERATURE\"", proto, address);
                }

                float f = 0;

                String previousValue = getBufferedState(device);

                // From unknown the set point becomes 0.5, the first step above zero.
                if (previousValue.equals("?")) {
                    f = (float) 0.5;
                } else {
                    // Example: buffered "21.0" gives 21.5, sent as o.State(21.5).
                    f = Float.valueOf(previousValue);
                    f = f + (float) 0.5;
                }

                // Set points are capped at 30.0.
                if (f > 30.0f) {
                    f = 30.0f;
                }

                script += String.format("o=dom.GetObject(%s);", value);
                script += String.format(Locale.US, "if(o!=null){o.State(%.1f);}\n", f);

                // The heater flag selects the 3-minute hold time in sendCommand.
                isHeaterCommand = true;
                // The heater prediction is buffered with one decimal, matching the format
                // parseScriptResponse produces for heater readings.
                flSwitchState = String.format(Locale.US, "%.1f", f);

            }
        } else if (DOWN_COMMAND.equalsIgnoreCase(command)) {
            // Down mirrors up: 10 percent per step, floored at 0.
            if (FL_SWITCH_TYPE.equalsIgnoreCase(type) || BLIND_TYPE.equalsIgnoreCase(type) || WINMATIC_TYPE.equalsIgnoreCase(type)) {

                String value = String.format("\"%s.%s.LEVEL\"", proto, address);
                float f = 0;

                String strState = getBufferedState(device);

                // From unknown, down goes straight to 0.0.
                if (strState.equals("?")) {
                    f = 0.0f;
                } else {
                    // Example: buffered "40" gives 0.3, buffered as "30".
                    f = Float.valueOf(strState) / 100;
                    f = f - (float) 0.1;
                }

                // This floor also catches small negative results from float subtraction at a
                // buffered 0.
                if (f < 0.0f) {
                    f = 0.0f;
                }

                script += String.format("o=dom.GetObject(%s);", value);
                script += String.format(Locale.US, "if(o!=null){o.State(%.1f);}\n", f);
                // The cast truncates the fraction to whole percent, as in the up branch.
                flSwitchState = String.format("%d", (int) (f * 100));


            } else if (INTSWITCH.equalsIgnoreCase(type)) {

                String value = String.format("\"%s.%s.VALUE\"", proto, address);
                int i = 0;

                String strState = getBufferedState(device);

                // From unknown the value stays 0.
                if (strState.equals("?")) {
                    i = 0;
                } else {
                    // Example: buffered "3" gives -2, floored to 0.
                    i = Integer.valueOf(strState);
                    i = i - 5;
                }

                if (i < 0) {
                    i = 0;
                }

                script += String.format("o=dom.GetObject(%s);", value);
                script += String.format(Locale.US, "if(o!=null){o.State(%d);}\n", i);
                flSwitchState = String.format("%d", i);

            } else if (HEATER_TYPE.equalsIgnoreCase(type) || HEATER_TYPE_2.equalsIgnoreCase(type)) {

                // Heater down uses the same data point choice as heater up.
                String value = String.format("\"%s.%s.SETPOINT\"", proto, address);

                if (HEATER_TYPE_2.equalsIgnoreCase(type)) {
                    value = String.format("\"%s.%s.SET_TEMPERATURE\"", proto, address);
                }
                float f = 0.0f;

                String strState = getBufferedState(device);

                // From unknown the set point goes to the floor of 6.0.
                if (strState.equals("?")) {
                    f = 6.0f;
                } else {
                    // Example: buffered "21.5" gives 21.0.
                    f = Float.valueOf(strState);
                    f = f - (float) 0.5;
                }

                // 6.0 is the lowest set point written by down, and it is also the value the off
                // command writes.
                if (f < 6.0f) {
                    f = 6.0f;
                }

                script += String.format("o=dom.GetObject(%s);", value);
                script += String.format(Locale.US, "if(o!=null){o.State(%.1f);}\n", f);

                isHeaterCommand = true;
                flSwitchState = String.format(Locale.US, "%.1f", f);

            }
        } else if (command.length() > 4 && command.substring(0, 4).equalsIgnoreCase("onTo")) {
            // The prefix test ignores case, and so do the blind and winmatic checks, but flswitch
            // must match exactly.
            if (FL_SWITCH_TYPE.equals(type) || BLIND_TYPE.equalsIgnoreCase(type) || WINMATIC_TYPE.equalsIgnoreCase(type)) {

                String value = String.format("\"%s.%s.LEVEL\"", proto, address);
                // Example: "onTo75%" becomes "onto75%", then "onto75", then "75".
                String sval = command.replaceAll("%", "").toLowerCase();
                sval = sval.replaceAll("onto", "");

                // The percent becomes a fraction, 75 gives 0.75, sent with two decimals; no clamp
                // is applied in this branch.
                float f = Float.valueOf(sval) / 100;

                script += String.format("o=dom.GetObject(%s);", value);
                script += String.format(Locale.US, "if(o!=null){o.State(%.2f);}\n", f);
                // The stripped text is buffered as typed, so "onTo75%" buffers "75".
                flSwitchState = String.format("%s", sval);

            } else if (INTSWITCH.equalsIgnoreCase(type)) {

                String value = String.format("\"%s.%s.VALUE\"", proto, address);
                String sval = command.replaceAll("%", "").toLowerCase();
                sval = sval.replaceAll("onto", "");

                // Example: "onTo120" is clamped to 100 and "onTo-5" to 0.
                int i = Integer.valueOf(sval);
                if (i < 0) {
                    i = 0;
                } else if (i > 100) {
                    i = 100;
                }

                script += String.format("o=dom.GetObject(%s);", value);
                script += String.format(Locale.US, "if(o!=null){o.State(%d);}\n", i);
                flSwitchState = String.format("%d", i);

            } else if (HEATER_TYPE.equalsIgnoreCase(type) || HEATER_TYPE_2.equalsIgnoreCase(type)) {

                // For heaters the number after onTo is in tenths of a degree.
                String value = String.format("\"%s.%s.SETPOINT\"", proto, address);
                if (HEATER_TYPE_2.equalsIgnoreCase(type)) {
                    value = String.format("\"%s.%s.SET_TEMPERATURE\"", proto, address);
                }
                // Only the exact-case prefix onTo is removed here, and "%" is not stripped.
                String sval = command.replaceAll("onTo", "");

                // Example: "onTo215" gives 21.5, sent as o.State(21.50) and buffered as "21.50".
                float f = Float.valueOf(sval) / 10;

                script += String.format("o=dom.GetObject(%s);", value);
                script += String.format(Locale.US, "if(o!=null){o.State(%.2f);}\n", f);

                isHeaterCommand = true;
                flSwitchState = String.format(Locale.US, "%.2f", f);

            }
        } else if (command.length() > 8 && command.substring(0, 8).equals("toggleTo")) {
            // toggleTo is matched with exact case and applies only to flswitch and blind types.
            if (FL_SWITCH_TYPE.equals(type) || BLIND_TYPE.equals(type)) {
                String value = String.format("\"%s.%s.LEVEL\"", proto, address);
                String sval = command.replaceAll("%", "");
                sval = sval.replaceAll("toggleTo", "");
                // Example: "toggleTo60%" gives sval "60" and f 0.60.
                float f = Float.valueOf(sval) / 100;
                float cf = 0f;

                // The buffered state only shapes the prediction; the actual choice is made by the
                // script on the gateway.
                String strState = getBufferedState(device);

                if (strState.equals("?")) {
                    cf = 0.0f;
                } else {
                    cf = Float.valueOf(strState) / 100;
                }

                // A buffered 0 or unknown state predicts the target ("60"); anything else predicts
                // closed, "0".
                if (cf == 0) {
                    flSwitchState = String.format("%s", sval);
                } else {
                    flSwitchState = "0";
                }

                script += String.format("o=dom.GetObject(%s);", value);
                // Adding 0.0 makes des numeric; a current value of 0 moves to the target and any
                // other value moves to 0.
                script += String.format(Locale.US, "if(o!=null){real des = 0.0+o.Value(); if(des == 0.0){o.State(%.2f);}else{o.State(0.0);}}\n", f);
            }
        } else if (ON_COMMAND.equals(command)) {
            // On is matched with exact case; for blswitch and blvar it writes 1 and predicts
            // nothing.
            if (BL_SWITCH_TYPE.equals(type) || BL_VAR_TYPE.equals(type)) {

                String value;

                if (BL_SWITCH_TYPE.equals(type)) {
                    value = String.format("\"%s.%s.STATE\"", proto, address);
                } else {
                    // For blvar the address is used as the object reference itself, as in toggle.
                    value = address;
                }

                script += String.format("o=dom.GetObject(%s);", value);
                script += "if(o!=null){o.State(1);}\n";

            }
        } else if (OFF_COMMAND.equals(command)) {
            if (BL_SWITCH_TYPE.equals(type) || BL_VAR_TYPE.equals(type)) {

                String value;

                if (BL_SWITCH_TYPE.equals(type)) {
                    value = String.format("\"%s.%s.STATE\"", proto, address);
                } else {
                    value = address;
                }

                script += String.format("o=dom.GetObject(%s);", value);
                script += "if(o!=null){o.State(0);}\n";

            } else if (FL_SWITCH_TYPE.equals(type) || BLIND_TYPE.equals(type) || WINMATIC_TYPE.equals(type)) {

                // Off for level types writes 0 and predicts "0" percent.
                String value = String.format("\"%s.%s.LEVEL\"", proto, address);

                script += String.format("o=dom.GetObject(%s);", value);
                script += "if(o!=null){o.State(0);}\n";
                flSwitchState = "0";

            } else if (HEATER_TYPE.equalsIgnoreCase(type) || HEATER_TYPE_2.equalsIgnoreCase(type)) {

                // Heater off writes the 6.0 set point, the same floor that down uses.
                String value = String.format("\"%s.%s.SETPOINT\"", proto, address);

                if (HEATER_TYPE_2.equalsIgnoreCase(type)) {
                    value = String.format("\"%s.%s.SET_TEMPERATURE\"", proto, address);
                }

                script += String.format("o=dom.GetObject(%s);", value);
                script += "if(o!=null){o.State(6.0);}\n";

                isHeaterCommand = true;
                // "6.0" matches the one-decimal form that heater readings are converted to.
                flSwitchState = "6.0";

            }
        } else if (LOCK_COMMAND.equals(command)) {
            // Keymatic locking writes 0 to STATE; unlock writes 1 further down.
            if (KEYMATIC_TYPE.equals(type)) {
                String value = String.format("\"%s.%s.STATE\"", proto, address);

                script += String.format("o=dom.GetObject(%s);", value);
                script += "if(o!=null){o.State(0);}\n";
                flSwitchState = STATE_LOCKED;
            } else if (WINMATIC_TYPE.equalsIgnoreCase(type)) {
                String value = String.format("\"%s.%s.LEVEL\"", proto, address);

                script += String.format("o=dom.GetObject(%s);", value);
                // For winmatic, lock is a level of -0.005; parseScriptResponse maps a read-back
                // level of exactly -0.005 to locked.
                script += "if(o!=null){o.State(-0.005);}\n";
                flSwitchState = STATE_LOCKED;
            }
        } else if (UNLOCK_COMMAND.equals(command)) {
            if (KEYMATIC_TYPE.equals(type)) {
                String value = String.format("\"%s.%s.STATE\"", proto, address);

                script += String.format("o=dom.GetObject(%s);", value);
                script += "if(o!=null){o.State(1);}\n";
                flSwitchState = STATE_UNLOCKED;
            }
        } else if (OPEN_COMMAND.equals(command)) {
            if (KEYMATIC_TYPE.equals(type)) {
                // Open uses the separate OPEN data point and predicts unlocked.
                String value = String.format("\"%s.%s.OPEN\"", proto, address);

                script += String.format("o=dom.GetObject(%s);", value);
                script += "if(o!=null){o.State(1);}\n";
                flSwitchState = STATE_UNLOCKED;
            }
        } else if (SKSYS_RUN_COMMAND.equals(command)) {
            if (PROG.equals(type)) {
                // For programs the address is passed unquoted as the object reference, and
                // ProgramExecute runs it.
                String value = address;

                script += String.format("o=dom.GetObject(%s);", value);
                script += "if(o!=null){o.ProgramExecute();}\n";
            }
        } else if (PRESS_SHORT_COMMAND.equals(command)) {
            if (CONTROL.equals(type)) {
                // Short and long presses write 1 to the PRESS_SHORT or PRESS_LONG data point, and
                // no state is predicted.
                String value = String.format("\"%s.%s.PRESS_SHORT\"", proto, address);

                script += String.format("o=dom.GetObject(%s);", value);
                script += "if(o!=null){o.State(1);}\n";
            }
        } else if (PRESS_LONG_COMMAND.equals(command)) {
            if (CONTROL.equals(type)) {
                String value = String.format("\"%s.%s.PRESS_LONG\"", proto, address);

                script += String.format("o=dom.GetObject(%s);", value);
                script += "if(o!=null){o.State(1);}\n";
            }
        } else if (MOVEUP_COMMAND.equals(command)) {
            if (BLIND_TYPE.equals(type)) {
                String value = String.format("\"%s.%s.LEVEL\"", proto, address);

                script += String.format("o=dom.GetObject(%s);", value);
                // Moveup and movedown jump straight to fully open (1.0) or closed (0.0) without
                // predicting a state.
                script += "if(o!=null){o.State(1.0);}\n";
            }
        } else if (MOVEDOWN_COMMAND.equals(command)) {
            if (BLIND_TYPE.equals(type)) {
                String value = String.format("\"%s.%s.LEVEL\"", proto, address);

                script += String.format("o=dom.GetObject(%s);", value);
                script += "if(o!=null){o.State(0.0);}\n";
            }
        } else if (command.length() > 6 && command.substring(0, 6).equals("moveTo")) {
            if (BLIND_TYPE.equals(type)) {
                String value = String.format("\"%s.%s.LEVEL\"", proto, address);
                // Example: "moveTo30%" gives "30", sent as 0.30 and buffered as "30"; no clamp is
                // applied.
                String sval = command.replaceAll("%", "");
                sval = sval.replaceAll("moveTo", "");

                float f = Float.valueOf(sval) / 100;

                script += String.format("o=dom.GetObject(%s);", value);
                script += String.format(Locale.US, "if(o!=null){o.State(%.2f);}\n", f);
                flSwitchState = String.format("%s", sval);
            }
        } else if (STOP_COMMAND.equals(command)) {
            if (BLIND_TYPE.equals(type)) {
                // Stop writes 1 to the STOP data point for blind and winmatic, and nothing is
                // predicted.
                String value = String.format("\"%s.%s.STOP\"", proto, address);

                script += String.format("o=dom.GetObject(%s);", value);
                script += "if(o!=null){o.State(1);}\n";
            } else if (WINMATIC_TYPE.equalsIgnoreCase(type)) {
                String value = String.format("\"%s.%s.STOP\"", proto, address);

                script += String.format("o=dom.GetObject(%s);", value);
                script += "if(o!=null){o.State(1);}\n";
            }
        } else {
            // Any other command is read as a bare percentage for flswitch and blind; for other
            // types nothing is added to the script.
            if (FL_SWITCH_TYPE.equals(type) || BLIND_TYPE.equals(type)) {
                String value = String.format("\"%s.%s.LEVEL\"", proto, address);

                // Example: "35" gives 0.35; a non-numeric command throws NumberFormatException,
                // which sendCommand turns into a failed result.
                float f = Float.valueOf(command) / 100;
                if (f < 0.0f) {
                    f = 0.0f;
                }
                // Values are clamped to 0.0–1.0, so "150" sends 1.00 and buffers "100".
                if (f > 1.0f) {
                    f = 1.0f;
                }

                script += String.format("o=dom.GetObject(%s);", value);
                script += String.format(Locale.US, "if(o!=null){o.State(%.2f);}\n", f);
                flSwitchState = String.format("%d", (int) (f * 100));
            }
        }

        // Every script ends by resetting o, so a command with no matching branch produces only
        // "var o;" followed by this reset.
        script += "o=\"\";";

        // The prediction is published only here, after the whole script was built without an
        // exception.
        switchDevice = device;
        switchState = flSwitchState;

        return script;
    }

    /**
     * Returns the text between the first opening and first closing tag of the given name, or null
     * when either is missing.
     */
    private String getXMLTagValue(String xml, String tag) {
        String startTag = String.format("<%s>", tag);
        String endTag = String.format("</%s>", tag);

        int startPosition = xml.indexOf(startTag);
        int endPostion = xml.indexOf(endTag);

        if (startPosition == -1 || endPostion == -1) {
            return null;
        } else {
            // Adding 2 skips the angle brackets: for "<states>a</states>" the start is 0, the
            // offset is 8, and the result is "a".
            return xml.substring(startPosition + tag.length() + 2, endPostion);
        }
    }

    /**
     * Fills the given map, keyed by stateDevice, from the states text in the reply, and returns
     * that same map. Each line has the form key:type=value; the type picks the conversion, and
     * only keys already in the map are written. Values for levels, heaters and keymatic go through
     * updateBufferedState, so a recent command's prediction can replace them.
     */
    private Map<String, String> parseScriptResponse(byte[] rsp, Map<String, String> requestStates) {
        if (rsp == null) {
            return null;
        }

        if (requestStates == null) {
            return null;
        }

        // One timestamp is used for every line, so the whole reply is checked against the buffer
        // at the same instant.
        long currentTime = System.currentTimeMillis();

        String response = null;
        String rspInIso8859 = null;
        try {
            // The reply is decoded twice: keys and types are read from the UTF-8 text, and raw
            // values from the ISO-8859-1 text, in which each byte becomes exactly one character.
            response = new String(rsp, "UTF-8");
            rspInIso8859 = new String(rsp, "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            logger.debug("can not decode homatic response", e);
        }

        // If decoding fails, every requested key keeps its "?".
        if (response == null) {
            return requestStates;
        }

        if (rspInIso8859 == null) {
            return requestStates;
        }

        // The script's states variable is expected inside a <states> element; without it, every
        // key stays "?".
        String str = getXMLTagValue(response, "states");
        String strInIso8859 = getXMLTagValue(rspInIso8859, "states");
        if (str == null) {
            return requestStates;
        }

        // The two decodings are split into lines and walked by the same index, pairing each UTF-8
        // line with its ISO-8859-1 twin.
        String lines[] = str.split("\n");
        String linesInIso8859[] = strInIso8859.split("\n");

        for (int p = 0; p < lines.length; p++) {
            String line = lines[p];
            String lineInIso8859 = linesInIso8859[p];
            // The limit of 2 splits at the first colon only: "room.lamp:blswitch=1" gives key
            // "room.lamp" and "blswitch=1".
            String parts[] = line.split(":", 2);
            String partsInIso8859[] = lineInIso8859.split(":", 2);

            if (parts.length == 2 && partsInIso8859.length == 2) {
                // split drops trailing empty strings, so "blswitch=" yields only the type, and the
                // value below becomes "".
                String valueparts[] = parts[1].split("=");
                String valuepartsInIso8859[] = partsInIso8859[1].split("=");

                if (valueparts.length >= 1 && valuepartsInIso8859.length >= 1) {

                    // "?" stays the result whenever no branch applies, the value is "?", or
                    // parsing fails.
                    String val = "?";
                    String valPart0 = valueparts[0];
                    String valPart1 = "";
                    // The value is taken from the ISO-8859-1 line; anything after a second "=" is
                    // dropped.
                    if (valuepartsInIso8859.length >= 2) {
                        valPart1 = valuepartsInIso8859[1];
                    } else {
                        valPart1 = "";
                    }

                    // Level types arrive as fractions and become whole percent: "0.35" gives "35".
                    if (FL_SWITCH_TYPE.equalsIgnoreCase(valPart0) || FL_STATE.equalsIgnoreCase(valPart0) || BLIND_TYPE.equalsIgnoreCase(valPart0) || WINMATIC_TYPE.equalsIgnoreCase(valPart0)) {
                        if ("?".equals(valPart1)) {
                        } else {
                            try {
                                float f = Float.valueOf(valPart1);
                                // The winmatic lock sentinel is checked before converting, so
                                // -0.005 becomes locked instead of "-1" percent.
                                if (f == -0.005f && WINMATIC_TYPE.equalsIgnoreCase(valPart0)) {
                                    val = STATE_LOCKED;
                                } else {
                                    // Math.round is used here, whereas commands truncate when
                                    // buffering their prediction.
                                    int i = Math.round(f * 100.0f);
                                    val = String.format("%d", i);

                                    // Only the percent values are checked against the buffer; the
                                    // winmatic locked state is not.
                                    val = updateBufferedState(parts[0], val, currentTime);
                                }
                            } catch (NumberFormatException e) {
                                logger.debug("NumberFormatException", e);
                            }
                        }
                    } else if (INTSTATE.equalsIgnoreCase(valPart0) || INTSWITCH.equalsIgnoreCase(valPart0) || FILLING_LEVEL.equalsIgnoreCase(valPart0)) {
                        // These types must be plain integers; "12.5" fails, is logged, and stays
                        // "?".
                        if ("?".equals(valPart1)) {
                        } else {
                            try {
                                int i = Integer.valueOf(valPart1);
                                val = String.format(Locale.US, "%d", i);
                            } catch (NumberFormatException e) {
                                logger.debug("NumberFormatException", e);
                            }
                        }
                    } else if (TEMPERATURE.equalsIgnoreCase(valPart0) || ACTUAL_TEMPERATURE.equalsIgnoreCase(valPart0) || HEATER_TYPE.equalsIgnoreCase(valPart0) || HEATER_TYPE_2.equalsIgnoreCase(valPart0) || WIND_SPEED.equalsIgnoreCase(valPart0) || RAIN_COUNTER.equalsIgnoreCase(valPart0) || POWER.equalsIgnoreCase(valPart0)) {
                        // Float readings are normalised to one decimal with a dot, for example
                        // "21.456" gives "21.5".
                        if ("?".equals(valPart1)) {
                        } else {
                            try {
                                float f = Float.valueOf(valPart1);

                                val = String.format(Locale.US, "%.1f", f);

                                // Only heater set points are buffered, so a recent heater command
                                // is not overwritten by an older reading during its 3-minute hold.
                                if (HEATER_TYPE.equalsIgnoreCase(valPart0) || HEATER_TYPE_2.equalsIgnoreCase(valPart0)) {
                                    val = updateBufferedState(parts[0], val, currentTime);
                                }

                            } catch (NumberFormatException e) {
                                logger.debug("NumberFormatException", e);
                            }
                        }
                    } else if (BL_STATE.equalsIgnoreCase(valPart0) || BL_SWITCH_TYPE.equalsIgnoreCase(valPart0) || BL_VAR_TYPE.equalsIgnoreCase(valPart0) || SMOKE.equalsIgnoreCase(valPart0) || RAINING.equalsIgnoreCase(valPart0) || MOTION.equals(valPart0) || SENSOR.equals(valPart0)) {
                        // "0" means off and any other non-empty value means on; motion and sensor
                        // are matched with exact case.
                        if ("?".equals(valPart1)) {
                        } else {
                            if (valPart1.length() > 0) {
                                if (valPart1.equals("0")) {
                                    val = STATE_OFF;
                                } else {
                                    val = STATE_ON;
                                }
                            }
                        }
                    } else if (CONTACT.equalsIgnoreCase(valPart0)) {
                        // Contacts map only "1" and "0"; any other value stays "?".
                        if ("?".equals(valPart1)) {
                        } else {
                            if (valPart1.equals("1")) {
                                val = STATE_OPEN;
                            } else if (valPart1.equals("0")) {
                                val = STATE_CLOSED;
                            }
                        }
                    } else if (KEYMATIC_TYPE.equalsIgnoreCase(valPart0)) {
                        if ("?".equals(valPart1)) {
                        } else {
                            if (valPart1.equals("1")) {
                                val = STATE_UNLOCKED;
                            } else if (valPart1.equals("0")) {
                                val = STATE_LOCKED;
                            }

                            // The keymatic value goes through the buffer even when it is still
                            // "?", and in that case "?" is what gets buffered.
                            val = updateBufferedState(parts[0], val, currentTime);
                        }
                    } else if (WINDOW.equalsIgnoreCase(valPart0)) {
                        // Window readings 0, 1 and 2 map to closed, tilted and open.
                        if ("?".equals(valPart1)) {
                        } else {
                            if (valPart1.equals("0")) {
                                val = STATE_CLOSED;
                            } else if (valPart1.equals("1")) {
                                val = STATE_TILTED;
                            } else if (valPart1.equals("2")) {
                                val = STATE_OPEN;
                            }
                        }
                    } else if (WATER.equalsIgnoreCase(valPart0)) {
                        if ("?".equals(valPart1)) {
                        } else {
                            if (valPart1.equals("0")) {
                                val = STATE_DRY;
                            } else if (valPart1.equals("1")) {
                                val = STATE_WET;
                            } else if (valPart1.equals("2")) {
                                val = STATE_WATER;
                            }
                        }
                    } else if (CO2.equalsIgnoreCase(valPart0)) {
                        if ("?".equals(valPart1)) {
                        } else {
                            if (valPart1.equals("0")) {
                                val = STATE_NORMAL;
                            } else if (valPart1.equals("1")) {
                                val = STATE_RAISED;
                            } else if (valPart1.equals("2")) {
                                val = STATE_OVERKILL;
                            }
                        }
                    } else if (WIND_DIRECTION.equalsIgnoreCase(valPart0)) {
                        // There is no "?" check here, so "?" fails parsing, is logged, and stays
                        // "?".
                        try {
                            int ival = Integer.parseInt(valPart1);
                            // The thresholds form eight 45-degree sectors centred on each letter,
                            // wrapping at 338: for example 100 gives "O" and 350 gives "N".
                            if (ival < 23) {
                                val = "N";
                            } else if (ival < 68) {
                                val = "NO";
                            } else if (ival < 113) {
                                val = "O";
                            } else if (ival < 158) {
                                val = "SO";
                            } else if (ival < 203) {
                                val = "S";
                            } else if (ival < 248) {
                                val = "SW";
                            } else if (ival < 293) {
                                val = "W";
                            } else if (ival < 338) {
                                val = "NW";
                            } else {
                                val = "N";
                            }
                        } catch (NumberFormatException e) {
                            logger.debug("NumberFormatException", e);
                        }
                    } else if (AIR_PRESSURE.equalsIgnoreCase(valPart0)) {
                        // The raw value is divided by 1000 and shown with one decimal: 101325
                        // gives "101.3".
                        try {
                            float f = Float.valueOf(valPart1);
                            f = f / 1000;

                            val = String.format(Locale.US, "%.1f", f);
                        } catch (NumberFormatException e) {
                            logger.debug("NumberFormatException", e);
                        }
                    } else if (HUMIDITY.equalsIgnoreCase(valPart0) || BRIGHTNESS.equalsIgnoreCase(valPart0) || SUNSHINE_DURATION.equalsIgnoreCase(valPart0) || WIND_DIRECTION_RANGE.equalsIgnoreCase(valPart0)) {
                        // These values are passed through unchanged, including "?" or an empty
                        // string.
                        val = valPart1;
                    } else if (VAR.equalsIgnoreCase(valPart0)) {
                        // Values without "." or "," are kept raw; otherwise a float parse gives
                        // one decimal ("21.456" gives "21.5"), and a comma value like "1,5" fails
                        // and is kept raw.
                        if (!(valPart1.contains(".") || valPart1.contains(","))) {
                            val = valPart1;
                        } else {
                            try {
                                float f = Float.parseFloat(valPart1);
                                val = String.format(Locale.US, "%.1f", f);
                            } catch (Exception e) {
                                val = valPart1;
                            }

                        }
                    }


                    // Keys that were not requested are ignored, so extra lines cannot add entries
                    // to the map.
                    if (parts[0] != null && requestStates.containsKey(parts[0])) {
                        requestStates.put(parts[0], val);
                    }
                }
            }
        }

        return requestStates;
    }

    /**
     * Maps a type name to its data point suffix, for example blind to LEVEL and heater2 to
     * SET_TEMPERATURE. It returns null for null or empty input and for types not listed, such as
     * blvar, var, filling_level, power, actual_temperature, prog and control.
     */
    public static String getDataPointType(String type) {
        if (type == null || type.length() == 0) {
            return null;
        }

        if (type.equalsIgnoreCase("keymatic") || type.equalsIgnoreCase(BL_SWITCH_TYPE)
                || type.equalsIgnoreCase("smoke") || type.equalsIgnoreCase("water")
                || type.equalsIgnoreCase("co2") || type.equalsIgnoreCase(BL_STATE)
                || type.equalsIgnoreCase("window") || type.equalsIgnoreCase("contact")) {
            return "STATE";

        } else if (type.equalsIgnoreCase(WINMATIC_TYPE) || type.equalsIgnoreCase(FL_SWITCH_TYPE) || type.equalsIgnoreCase(FL_STATE) || type.equalsIgnoreCase(BLIND_TYPE)) {
            return "LEVEL";

        } else if (type.equalsIgnoreCase(INTSTATE) || type.equalsIgnoreCase(INTSWITCH)) {
            return "VALUE";
        } else if (type.equalsIgnoreCase("sensor")) {
            return "SENSOR";
        } else if (type.equalsIgnoreCase("heater")) {
            return "SETPOINT";
        } else if (type.equalsIgnoreCase("heater2")) {
            return "SET_TEMPERATURE";
        } else if (type.equalsIgnoreCase("motion")) {
            return "MOTION";
        } else if (type.equalsIgnoreCase("temperature")) {
            return "TEMPERATURE";
        } else if (type.equalsIgnoreCase("raining")) {
            return "RAINING";
        } else if (type.equalsIgnoreCase("rain_counter")) {
            return "RAIN_COUNTER";
        } else if (type.equalsIgnoreCase("wind_speed")) {
            return "WIND_SPEED";
        } else if (type.equalsIgnoreCase("wind_direction")) {
            return "WIND_DIRECTION";
        } else if (type.equalsIgnoreCase("wind_direction_range")) {
            return "WIND_DIRECTION_RANGE";
        } else if (type.equalsIgnoreCase("sunshineduration")) {
            return "SUNSHINEDURATION";
        } else if (type.equalsIgnoreCase("brightness")) {
            return "BRIGHTNESS";
        } else if (type.equalsIgnoreCase("humidity")) {
            return "HUMIDITY";
        } else if (type.equalsIgnoreCase("air_pressure")) {
            return "AIR_PRESSURE";
        }

        return null;
    }

    /**
     * Converts one type/value pair the same way the per-line parsing does, but without the buffer
     * or logging, and returns "?" when nothing applies. Unlike parseScriptResponse, it has no
     * branch for intstate, intswitch or filling_level, and its float branch omits
     * actual_temperature and power, so those types also return "?".
     */
    public static String convertStatus(String valPart0, String valPart1) {
        String val = "?";
        // Example: ("blind", "0.35") gives "35", and ("winmatic", "-0.005") gives locked.
        if (FL_SWITCH_TYPE.equalsIgnoreCase(valPart0) || FL_STATE.equalsIgnoreCase(valPart0) || BLIND_TYPE.equalsIgnoreCase(valPart0) || WINMATIC_TYPE.equalsIgnoreCase(valPart0)) {
            if ("?".equals(valPart1)) {
            } else {
                try {
                    float f = Float.valueOf(valPart1);
                    if (f == -0.005f && WINMATIC_TYPE.equalsIgnoreCase(valPart0)) {
                        val = STATE_LOCKED;
                    } else {
                        int i = Math.round(f * 100.0f);
                        val = String.format("%d", i);
                    }
                } catch (NumberFormatException e) {

                }
            }
        } else if (TEMPERATURE.equalsIgnoreCase(valPart0) || HEATER_TYPE.equalsIgnoreCase(valPart0) || HEATER_TYPE_2.equalsIgnoreCase(valPart0) || WIND_SPEED.equalsIgnoreCase(valPart0) || RAIN_COUNTER.equalsIgnoreCase(valPart0)) {
            if ("?".equals(valPart1)) {
            } else {
                try {
                    float f = Float.valueOf(valPart1);

                    val = String.format(Locale.US, "%.1f", f);
                } catch (NumberFormatException e) {

                }
            }
        } else if (BL_STATE.equalsIgnoreCase(valPart0) || BL_SWITCH_TYPE.equalsIgnoreCase(valPart0) || BL_VAR_TYPE.equalsIgnoreCase(valPart0) || SMOKE.equalsIgnoreCase(valPart0) || RAINING.equalsIgnoreCase(valPart0) || MOTION.equals(valPart0) || SENSOR.equals(valPart0)) {
            if ("?".equals(valPart1)) {
            } else {
                if (valPart1.length() > 0) {
                    if (valPart1.equals("0")) {
                        val = STATE_OFF;
                    } else {
                        val = STATE_ON;
                    }
                }
            }
        } else if (CONTACT.equalsIgnoreCase(valPart0)) {
            if ("?".equals(valPart1)) {
            } else {
                if (valPart1.equals("1")) {
                    val = STATE_OPEN;
                } else if (valPart1.equals("0")) {
                    val = STATE_CLOSED;
                }
            }
        } else if (KEYMATIC_TYPE.equalsIgnoreCase(valPart0)) {
            if ("?".equals(valPart1)) {
            } else {
                if (valPart1.equals("1")) {
                    val = STATE_UNLOCKED;
                } else if (valPart1.equals("0")) {
                    val = STATE_LOCKED;
                }
            }
        } else if (WINDOW.equalsIgnoreCase(valPart0)) {
            if ("?".equals(valPart1)) {
            } else {
                if (valPart1.equals("0")) {
                    val = STATE_CLOSED;
                } else if (valPart1.equals("1")) {
                    val = STATE_TILTED;
                } else if (valPart1.equals("2")) {
                    val = STATE_OPEN;
                }
            }
        } else if (WATER.equalsIgnoreCase(valPart0)) {
            if ("?".equals(valPart1)) {
            } else {
                if (valPart1.equals("0")) {
                    val = STATE_DRY;
                } else if (valPart1.equals("1")) {
                    val = STATE_WET;
                } else if (valPart1.equals("2")) {
                    val = STATE_WATER;
                }
            }
        } else if (CO2.equalsIgnoreCase(valPart0)) {
            if ("?".equals(valPart1)) {
            } else {
                if (valPart1.equals("0")) {
                    val = STATE_NORMAL;
                } else if (valPart1.equals("1")) {
                    val = STATE_RAISED;
                } else if (valPart1.equals("2")) {
                    val = STATE_OVERKILL;
                }
            }
        } else if (WIND_DIRECTION.equalsIgnoreCase(valPart0)) {
            // Parse failures are swallowed, leaving "?".
            try {
                int ival = Integer.parseInt(valPart1);
                if (ival < 23) {
                    val = "N";
                } else if (ival < 68) {
                    val = "NO";
                } else if (ival < 113) {
                    val = "O";
                } else if (ival < 158) {
                    val = "SO";
                } else if (ival < 203) {
                    val = "S";
                } else if (ival < 248) {
                    val = "SW";
                } else if (ival < 293) {
                    val = "W";
                } else if (ival < 338) {
                    val = "NW";
                } else {
                    val = "N";
                }
            } catch (NumberFormatException e) {

            }
        } else if (AIR_PRESSURE.equalsIgnoreCase(valPart0)) {
            try {
                float f = Float.valueOf(valPart1);
                f = f / 1000;

                val = String.format(Locale.US, "%.1f", f);
            } catch (NumberFormatException e) {
            }
        } else if (HUMIDITY.equalsIgnoreCase(valPart0) || BRIGHTNESS.equalsIgnoreCase(valPart0) || SUNSHINE_DURATION.equalsIgnoreCase(valPart0) || WIND_DIRECTION_RANGE.equalsIgnoreCase(valPart0)) {
            val = valPart1;
        } else if (VAR.equalsIgnoreCase(valPart0)) {
            // This follows the same dot/comma rule as the var branch of parseScriptResponse.
            if (!(valPart1.contains(".") || valPart1.contains(","))) {
                val = valPart1;
            } else {
                try {
                    float f = Float.parseFloat(valPart1);
                    val = String.format(Locale.US, "%.1f", f);
                } catch (Exception e) {
                    val = valPart1;
                }

            }
        }
        return val;
    }

    /**
     * Returns the value a reading should report. A buffered value younger than its hold time wins;
     * otherwise the reading is stored with hold time 0 and returned. Null inputs are returned
     * unchanged without touching the buffer.
     */
    private String updateBufferedState(String stateDevice, String val, long currentTime) {
        String thresholdStr = "";
        if (stateDevice == null || val == null) {
            return val;
        }

        if (stateBuffer == null) {
            stateBuffer = new HashMap<String, String[]>();
        }

        long threshold = 0;

        // Entries that are not exactly three strings are ignored and overwritten below.
        if (stateBuffer.containsKey(stateDevice)) {
            String[] oldData = stateBuffer.get(stateDevice);

            if (oldData != null && oldData.length == 3) {
                String oldVal = oldData[0];
                String oldTime = oldData[1];
                thresholdStr = oldData[2];

                // An unparseable hold time falls back to the 3-second default.
                try {
                    threshold = Long.parseLong(thresholdStr);
                } catch (NumberFormatException e) {
                    threshold = STATEBUFFER_UPDATA_THRESHOLD;
                }

                // Negative hold times also fall back to 3 seconds.
                if (threshold < 0) {
                    threshold = STATEBUFFER_UPDATA_THRESHOLD;
                }

                // A timestamp that cannot be parsed skips the hold check, so the reading replaces
                // the entry.
                if (oldVal != null && oldTime != null) {
                    try {
                        long oldTimel = Long.valueOf(oldTime);

                        // keep the value set by a recent command until its threshold has passed
                        if (currentTime - oldTimel < threshold) {
                            // Example: an up command at time t buffers "50" for 3000 ms; a poll at
                            // t+1000 reporting "40" returns "50", and a poll at t+4000 returns
                            // "40" and rewrites the entry. Readings inside the window do not
                            // refresh it, so the hold counts from the command.
                            return oldVal;
                        }

                    } catch (NumberFormatException e) {

                    }
                }
            }
        }

        String[] data = new String[3];
        data[0] = val;
        data[1] = String.valueOf(currentTime);
        // Hold time 0 means this entry never holds back the next reading; only entries written by
        // sendCommand, with 3000 or 180000, can do that.
        data[2] = String.valueOf(0);

        stateBuffer.put(stateDevice, data);

        return val;
    }

    /**
     * Posts the script as the request body, using the inherited credentials, and returns the raw
     * reply bytes; callers treat null as a failed request.
     */
    private byte[] doScriptRequest(String script) {
        byte[] rsp;

        String url = String.format(HOMEMATIC_SCRIPT_REQUEST_URL, ipAddress);

        try {
            // UTF-8 is a charset every Java platform must support, so the platform-default
            // fallback below is not expected to run.
            rsp = sendHttpSynRequest(HttpClient.HttpRequestType.POST, url, script.getBytes("UTF-8"), user, password, null);
        } catch (UnsupportedEncodingException e) {
            rsp = sendHttpSynRequest(HttpClient.HttpRequestType.POST, url, script.getBytes(), user, password, null);

        }

        return rsp;
    }

    /**
     * Returns null, not an event, for a null or empty request list. Otherwise it returns an event
     * whose map holds every requested stateDevice, with "?" where nothing could be read; the
     * failure events carry the message "data is empty".
     */
    public synchronized UpdateStatesResultEvent getStates(
            List<Map<String, String>> requiredStates) {
        if (requiredStates == null || requiredStates.isEmpty()) {
            return null;
        }

        // Keys are seeded with "?" so each requested device gets an answer even when its line is
        // missing or unreadable.
        Map<String, String> states = new HashMap<String, String>();
        for (Map<String, String> state : requiredStates) {
            String key = state.get("stateDevice");
            // Entries without a stateDevice are still put into the script, but their results
            // cannot be stored, since no key exists for them.
            if (key != null && !key.equals("")) states.put(key, "?");
        }

        // The list is passed as given, so the script also reads entries that have no stateDevice.
        String script = buildStatesScript(requiredStates);
        if (script == null || script.equals("")) {
            UpdateStatesResultEvent event = new UpdateStatesResultEvent(this, false, "data is empty", states);
            return event;
        }

        // A null reply returns the seeded map with every value "?" and a failed flag.
        byte[] rsp = doScriptRequest(script);

        if (rsp == null) {
            UpdateStatesResultEvent event = new UpdateStatesResultEvent(this, false, "data is empty", states);
            return event;
        }

        // parseScriptResponse updates and returns this same map.
        Map<String, String> result = parseScriptResponse(rsp, states);

        // An empty result means no entry had a usable stateDevice.
        if (result == null || result.isEmpty()) {
            UpdateStatesResultEvent event = new UpdateStatesResultEvent(this, false, "data is empty", states);
            return event;
        }

        // Success only means the request and parsing went through; individual values can still be
        // "?".
        UpdateStatesResultEvent event = new UpdateStatesResultEvent(this, true, null, result);
        return event;
    }

    /**
     * Builds one script that appends a "stateDevice:data=value" line to the states variable for
     * each requested device. Each entry's data field picks the data point suffix and whether the
     * value is converted to an integer first. Devices that cannot be resolved on the gateway
     * contribute "?".
     */
    private String buildStatesScript(List<Map<String, String>> states) {
        // The script's states variable is what the reply returns inside the <states> element.
        String script = "var o;\nstring states=\"\";\n";
        for (Map<String, String> deviceData : states) {
            String address = deviceData.get("address");
            String proto = "BidCos-RF";
            // The wired prefix is handled exactly as in command building.
            if (isWired(address)) {
                address = address.substring(2);
                proto = "BidCos-Wired";
            }
            String value = null;
            // ToString() is the default; ToInteger() is added for the types whose parser branches
            // compare against "0", "1" or "2".
            String format = "ToString()";
            String strData = deviceData.get("data");
            if (FL_SWITCH_TYPE.equalsIgnoreCase(strData) || FL_STATE.equalsIgnoreCase(strData) || BLIND_TYPE.equalsIgnoreCase(strData) || WINMATIC_TYPE.equalsIgnoreCase(strData)) {
                // Example: a blind at RF address ADDR reads "BidCos-RF.ADDR.LEVEL".
                value = String.format("%s.LEVEL", address);
            } else if (WATER.equalsIgnoreCase(strData) || CO2.equalsIgnoreCase(strData) || CONTACT.equalsIgnoreCase(strData) || WINDOW.equalsIgnoreCase(strData) || BL_STATE.equalsIgnoreCase(strData) || BL_SWITCH_TYPE.equalsIgnoreCase(strData) || SMOKE.equalsIgnoreCase(strData) || KEYMATIC_TYPE.equalsIgnoreCase(strData)) {
                value = String.format("%s.STATE", address);
                format = "ToInteger().ToString()";
            } else if (HEATER_TYPE.equalsIgnoreCase(strData)) {
                value = String.format("%s.SETPOINT", address);
            } else if (HEATER_TYPE_2.equalsIgnoreCase(strData)) {
                value = String.format("%s.SET_TEMPERATURE", address);
            } else if (TEMPERATURE.equalsIgnoreCase(strData)) {
                value = String.format("%s.TEMPERATURE", address);
            } else if (HUMIDITY.equalsIgnoreCase(strData)) {
                value = String.format("%s.HUMIDITY", address);
            } else if (RAINING.equalsIgnoreCase(strData)) {
                value = String.format("%s.RAINING", address);
                format = "ToInteger().ToString()";
            } else if (RAIN_COUNTER.equalsIgnoreCase(strData)) {
                value = String.format("%s.RAIN_COUNTER", address);
            } else if (WIND_SPEED.equalsIgnoreCase(strData)) {
                value = String.format("%s.WIND_SPEED", address);
            } else if (WIND_DIRECTION.equalsIgnoreCase(strData)) {
                value = String.format("%s.WIND_DIRECTION", address);
            } else if (WIND_DIRECTION_RANGE.equalsIgnoreCase(strData)) {
                value = String.format("%s.WIND_DIRECTION_RANGE", address);
            } else if (SUNSHINE_DURATION.equalsIgnoreCase(strData)) {
                value = String.format("%s.SUNSHINEDURATION", address);
                format = "ToInteger().ToString()";
            } else if (BRIGHTNESS.equalsIgnoreCase(strData)) {
                value = String.format("%s.BRIGHTNESS", address);
            } else if (AIR_PRESSURE.equalsIgnoreCase(strData)) {
                value = String.format("%s.AIR_PRESSURE", address);
            } else if (MOTION.equalsIgnoreCase(strData)) {
                value = String.format("%s.MOTION", address);
                format = "ToInteger().ToString()";
            } else if (SENSOR.equalsIgnoreCase(strData)) {
                value = String.format("%s.SENSOR", address);
                format = "ToInteger().ToString()";
            } else if (INTSWITCH.equalsIgnoreCase(strData) || INTSTATE.equalsIgnoreCase(strData)) {
                value = String.format("%s.VALUE", address);
            } else if (FILLING_LEVEL.equalsIgnoreCase(strData)) {
                value = String.format("%s.FILLING_LEVEL", address);
                format = "ToInteger().ToString()";
            } else if (POWER.equalsIgnoreCase(strData)) {
                value = String.format("%s.POWER", address);
            } else if (ACTUAL_TEMPERATURE.equalsIgnoreCase(strData)) {
                value = String.format("%s.ACTUAL_TEMPERATURE", address);
            } else if (BL_VAR_TYPE.equalsIgnoreCase(strData)) {
                //in case of desired status is a true or false variable rather than status type datapoint
                script += String.format("states=states#\"%s:%s=\";", deviceData.get("stateDevice"), deviceData.get("data"));
                // blvar and var use the address as the object reference and write their own line,
                // so value stays null and the generic block below is skipped; blvar is read as an
                // integer for the on/off check.
                script += String.format("o=dom.GetObject(%s);", address);
                script += "if(o!=null){states=states#o.Value().ToInteger().ToString();}else{states=states#\"?\";}";
                script += "states=states#\"\\n\";\n";
            } else if (VAR.equalsIgnoreCase(strData)) {
                script += String.format("states=states#\"%s:%s=\";", deviceData.get("stateDevice"), deviceData.get("data"));
                script += String.format("o=dom.GetObject(%s);", address);
                script += "if(o!=null){states=states#o.Value().ToString();}else{states=states#\"?\";}";
                script += "states=states#\"\\n\";\n";
            }


            // An unrecognised data type leaves value null, and that entry contributes only the
            // reset of o.
            if (value != null) {
                // The data field is echoed as given, and parsing matches most types regardless of
                // case.
                script += String.format("states=states#\"%s:%s=\";", deviceData.get("stateDevice"), deviceData.get("data"));
                script += String.format("o=dom.GetObject(\"%s.%s\");", proto, value);
                // Wired data points are read with State(), and RF data points with Value().
                if ("BidCos-Wired".equalsIgnoreCase(proto)) {
                    script += String.format("if(o!=null){states=states#o.State().%s;}else{states=states#\"?\";}", format);
                } else {
                    script += String.format("if(o!=null){states=states#o.Value().%s;}else{states=states#\"?\";}", format);
                }
                script += "states=states#\"\\n\";\n";

            }
            // o is reset after every entry, so a failed lookup cannot carry an object over to the
            // next entry.
            script += "o=\"\";";
        }
        return script;
    }

    /**
     * True only for addresses starting with "w:" or "W:"; addresses shorter than two characters
     * are treated as RF.
     */
    private boolean isWired(String address) {
        if (address.length() < 2) {
            return false;
        }

        return (address.charAt(0) == 'w' && address.charAt(1) == ':') || (address.charAt(0) == 'W' && address.charAt(1) == ':');
    }

    /**
     * Returns the buffered state for a device key, or "?" when there is none. It looks the key up
     * directly first, then under its Base64 form, so entries stored under either form are found;
     * only element 0 is used, and its timestamp is ignored.
     */
    private String getBufferedState(String device) {
        String state;
        String[] stateAndTime;

        state = "?";

        // A malformed entry, one that is not exactly three elements long, also yields "?" through
        // the length check below.
        stateAndTime = stateBuffer.get(device);
        if (stateAndTime == null) {
            String base64device = null;
            try {
                // The fallback to the platform encoding mirrors doScriptRequest; UTF-8 support is
                // required of every Java platform.
                base64device = Utils.Base64.encodeToString(device.getBytes("UTF-8"), false);
            } catch (UnsupportedEncodingException e) {
                base64device = Utils.Base64.encodeToString(device.getBytes(), false);
            }

            if (base64device == null) {
                state = "?";
            } else {
                stateAndTime = stateBuffer.get(base64device);
                if (stateAndTime == null) {
                    state = "?";
                }
            }
        }

        // An entry whose state element is null also yields "?", which the relative commands treat
        // as unknown and replace with their start value.
        if (stateAndTime != null && stateAndTime.length == 3) {
            if (stateAndTime[0] != null) {
                state = stateAndTime[0];
            }
        }

        return state;
    }
}
