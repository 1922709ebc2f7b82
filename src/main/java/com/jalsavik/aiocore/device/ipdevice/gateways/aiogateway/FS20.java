/*
 * Converts between FS20 addresses, command names and the hex strings exchanged with the gateway.
 * Command and Ext map two-digit hex codes to readable names in both directions, and buildData,
 * parse and resolvePushState all use these tables. buildData takes a dotted address such as
 * 01.02.03 plus a command name. It returns a ten-character string of three address bytes, a
 * command byte and an extension byte. parse reads the same layout back into a name-keyed map, and
 * resolvePushState turns it into a single on/off push state whose address is in the same dotted
 * form. translateAddress stands apart and only rewrites a short hex address.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway;

import com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway.push.AioPushException;
import com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway.push.AioPushState;
import com.jalsavik.aiocore.utils.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 提供FS20地址转译、数据解析、命令创建功能
 */
public class FS20 {
    public static final String DEFAULT_TYPE = "FS20";
    /**
     * 指令值
     */
    public enum Command {
        //普通命令
        On("10", "on"),
        Off("00", "off"),
        Restore("11", "restore"),
        Toggle("12", "toggle"),
        DimUp("13", "dimUp"),
        DimDown("14", "dimDown"),
        /**
         * Up and Down reuse the codes of DimUp and DimDown, and DimTo100P reuses On's code.
         * Lookups by code return the first match in declaration order, so 13, 14 and 10 always
         * decode to dimUp, dimDown and on.
         */
        Up("13", "up"),
        Down("14", "down"),

        //扩展命令
        OffFor("38", "offFor"),
        OnFor("39", "onFor"),
        RestoreFor("3A", "restoreFor"),
        DimTo10P("02", "dimTo10%"),
        DimTo20P("03", "dimTo20%"),
        DimTo30P("05", "dimTo30%"),
        DimTo40P("06", "dimTo40%"),
        DimTo50P("08", "dimTo50%"),
        DimTo60P("09", "dimTo60%"),
        DimTo70P("0B", "dimTo70%"),
        DimTo80P("0D", "dimTo80%"),
        DimTo90P("0E", "dimTo90%"),
        DimTo100P("10", "dimTo100%"),

        // mark this as the unknow event
        UNKNOW("", "Unknow");

        public final String value;
        public final String name;

        Command(String value, String name) {
            this.value = value;
            this.name = name;
        }

        /**
         * Linear, case-insensitive scan over all constants. value must not be null, and a code
         * with no match gives UNKNOW's name.
         */
        public static String getCommandName(String value) {
            for (Command c : values()) {
                if (value.equalsIgnoreCase(c.value)) {
                    return c.name;
                }
            }

            return Command.UNKNOW.name;
        }

        /**
         * Reverse lookup by name, also case-insensitive, so ON yields 10. Dim names include the
         * percent sign, so dimTo50% gives 08. A name that matches nothing gives UNKNOW's value.
         */
        public static String getCommandValue(String name) {
            for (Command c : values()) {
                if (name.equalsIgnoreCase(c.name)) {
                    return c.value;
                }
            }

            return Command.UNKNOW.value;
        }
    }

    /**
     * 扩展命令(OffFor/OnFor/RestoreFor)的时间参数值
     */
    public enum Ext {
        //扩展命令
        Ext1s("03", "1s"),
        Ext5s("19", "5s"),
        Ext10s("29", "10s"),
        Ext15s("2E", "15s"),
        Ext30s("3E", "30s"),
        Ext45s("4A", "45s"),
        Ext1m("4E", "1m"),
        Ext2m("5F", "2m"),
        Ext5m("78", "5m"),
        Ext10m("88", "10m"),
        Ext15m("8D", "15m"),
        Ext30m("9D", "30m"),
        Ext45m("AA", "45m"),
        Ext60m("AD", "60m"),
        Ext120m("BE", "120m"),
        Ext180m("CA", "180m"),
        Ext240m("CD", "240m"),

        // mark this as the unknow event
        UNKNOW("", "Unknow");

        public final String value;
        public final String name;

        Ext(String value, String name) {
            this.value = value;
            this.name = name;
        }

        /**
         * Same first-match, case-insensitive scan as in Command. The codes here are all distinct,
         * so each known code maps to exactly one duration.
         */
        public static String getExtName(String value) {
            for (Ext e : values()) {
                if (value.equalsIgnoreCase(e.value)) {
                    return e.name;
                }
            }

            return UNKNOW.name;
        }

        /**
         * buildData passes the text that follows a timed-command prefix, so 10s gives 29.
         */
        public static String getExtValue(String name) {
            for (Ext e : values()) {
                if (name.equalsIgnoreCase(e.name)) {
                    return e.value;
                }
            }

            return UNKNOW.value;
        }
    }

    public FS20() {
    }

    /**
     * To translate a short-range address of FS20 to a long-range address.
     *
     * @param shortAddress a short-range address of FS20
     */
    public static String translateAddress(String shortAddress) throws IllegalArgumentException, NumberFormatException {
        if (shortAddress == null) {
            throw new IllegalArgumentException("parameter can not be null.");
        }

        String longAddress;

        // 四进制表示的后4位按十六进制解析，再加上0x1111
        int address = Integer.parseInt(shortAddress, 16);
        // Rendering in base 4 and keeping the last four digits uses only the low eight bits of the
        // input. For example, 1B is 27, which is 123 in base 4, padded to 0123.
        longAddress = Integer.toString(address, 4);
        while (longAddress.length() < 4) {
            longAddress = "0" + longAddress;
        }

        if (longAddress.length() > 4) {
            longAddress = longAddress.substring(longAddress.length() - 4);
        }

        // Reading those base-4 digits as hex and adding 0x1111 raises each digit from 0-3 to 1-4:
        // 0x0123 + 0x1111 = 0x1234, so 1B becomes 1234. Input that is not hex fails earlier, with
        // NumberFormatException from the first parse.
        address = Integer.parseInt(longAddress, 16);
        address += Integer.parseInt("1111", 16);
        longAddress = Integer.toString(address, 16);
        while (longAddress.length() < 4) {
            longAddress = "0" + longAddress;
        }

        if (longAddress.length() > 4) {
            longAddress = longAddress.substring(longAddress.length() - 4);
        }

        return longAddress;
    }

    /**
     * To compose a string data for FS20 type
     *
     * @param address the device address
     * @param command the command for device
     */
    public static String buildData(String address, String command) throws IllegalArgumentException {
        if (!Utils.checkArguments(address, command)) {
            throw new IllegalArgumentException("arguments can not be null or empty.");
        }

        String hc1 = "00", hc2 = "00", adr = "00", cmd = "00", ext = "00";
        // The address must have exactly three dot-separated parts, which are appended unchanged
        // and unpadded. Any other shape leaves all three address bytes as 00.
        String[] addrs = address.split("\\.");
        if (addrs.length == 3) {
            hc1 = addrs[0];
            hc2 = addrs[1];
            adr = addrs[2];
        }

        String cmdExt = null;
        // Timed commands are a base name followed directly by an Ext duration, and the prefix
        // match is case-sensitive. The length checks require a duration of at least two
        // characters. dimTo names are looked up whole, so dimTo50% gives 08.
        if (command.length() > 7 && "dimTo".equals(command.substring(0, 5))) {
            cmd = Command.getCommandValue(command);
        } else if (command.length() > 7 && command.substring(0, 6).equals(Command.OffFor.name)) {
            cmd = Command.OffFor.value;
            cmdExt = command.substring(6, command.length());
            ext = Ext.getExtValue(cmdExt);
        } else if (command.length() > 6 && command.substring(0, 5).equals(Command.OnFor.name)) {
            cmd = Command.OnFor.value;
            cmdExt = command.substring(5, command.length());
            ext = Ext.getExtValue(cmdExt);
        } else if (command.length() > 11 && command.substring(0, 10).equals(Command.RestoreFor.name)) {
            cmd = Command.RestoreFor.value;
            cmdExt = command.substring(10, command.length());
            ext = Ext.getExtValue(cmdExt);
        } else {
            // Plain commands keep ext at 00, so with address 01.02.03 the command on gives
            // 0102031000.
            cmd = Command.getCommandValue(command);
        }

        StringBuilder sb = new StringBuilder();
        sb.append(hc1);
        sb.append(hc2);
        sb.append(adr);
        sb.append(cmd);
        sb.append(ext);

        return sb.toString();
    }

    /**
     * To parse FS20 event data, and translate to the structured data
     *
     * @param data receive event data
     */
    public static Map<String, String> parse(String data) {
        // Returns null instead of throwing, both for input that Utils.checkArguments rejects and
        // for strings shorter than eight characters.
        if (!Utils.checkArguments(data)) {
            return null;
        }

        // The extension pair is read only when at least ten characters are present. For example,
        // 0102033919 gives event 39 (onFor) and ext 19 (5s).
        if (data.length() >= 8) {
            HashMap<String, String> result = new HashMap<String, String>();
            result.put("sensortype", DEFAULT_TYPE);
            result.put("hc1", data.substring(0, 2));
            result.put("hc2", data.substring(2, 4));
            result.put("sensor", data.substring(4, 6));
            result.put("event", data.substring(6, 8));
            result.put("eventname", Command.getCommandName(data.substring(6, 8)));
            if (data.length() >= 10) {
                result.put("ext", data.substring(8, 10));
                result.put("extname", Ext.getExtName(data.substring(8, 10)));
            }

            return result;
        } else {
            return null;
        }
    }

    /**
     * To analyse FS20 push status data, and translate it to standard data format
     *
     * @param data push status
     * @return standard data format
     */
    public static AioPushState[] resolvePushState(String data) throws AioPushException {
        if (data == null) {
            AioPushException e = new AioPushException("argument data is null");
            e.fillInStackTrace();

            throw e;
        }

        if (data.length() < 8) {
            AioPushException e = new AioPushException("argument data(" + data + ") format is invalid");
            e.fillInStackTrace();

            throw e;
        }

        String device = DEFAULT_TYPE;   //设备类型
        // Rebuilds the dotted address form that buildData accepts, so 01020310 gives 01.02.03.
        String adr = data.substring(0, 2) + "." + data.substring(2, 4) + "." + data.substring(4, 6);

        String cmd = data.substring(6, 8);

        String state = null;
        // Only five codes map to a state: 00 and 14 give off, and 11, 13 and 10 give on. Because
        // 10 is also DimTo100P's code, a dim-to-100% push reports on. Every other code, including
        // the timed commands, ends in the exception below.
        if(cmd != null && (cmd.equals(Command.Off.value) || cmd.equals(Command.DimDown.value))) {
            state = "off";
        } else if(cmd != null &&
                (cmd.equals(Command.Restore.value) || cmd.equals(Command.DimUp.value) || cmd.equals(Command.On.value) )) {
            state = "on";
        }

        AioPushState[] asps = null;
        if (state != null) {
            asps = new AioPushState[1];
            AioPushState sps = new AioPushState(device, adr, data);
            sps.addState("", state);
            asps[0] = sps;
        } else {
            AioPushException e = new AioPushException("argument data(" + data + ") format is not supported");
            e.fillInStackTrace();

            throw e;
        }

        return asps;
    }
}
