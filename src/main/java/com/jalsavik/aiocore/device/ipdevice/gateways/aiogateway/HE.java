/*
 * Decodes and builds HE telegrams of exactly fourteen hex characters, which is seven bytes. The
 * sixth byte carries the on/off state bits, and their position depends on its 0x18 bits: bits 1-2
 * when both are clear, bits 0-1 otherwise. parse and resolvePushState decode those bits into
 * Command values 1 (off) and 2 (on). resolvePushState also clears the bits to form a device
 * address. buildData takes that address back, rewrites the same bits or switches the byte to dim
 * mode, and returns the telegram to send.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway;

import com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway.push.AioPushException;
import com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway.push.AioPushState;
import com.jalsavik.aiocore.utils.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 提供HE地址转译、数据解析、命令创建功能
 */
public class HE {
    public static final String DEFAULT_TYPE = "HE";

    public static enum DimCommand {
        DimTo10P(0x96, "dimTo10"),
        DimTo20P(0x9a, "dimTo20"),
        DimTo30P(0x9c, "dimTo30"),
        DimTo40P(0xa6, "dimTo40"),
        DimTo50P(0xaa, "dimTo50"),
        DimTo60P(0xb2, "dimTo60"),
        DimTo70P(0xb8, "dimTo70"),
        DimTo80P(0xca, "dimTo80"),
        DimTo90P(0xd2, "dimTo90"),
        DimTo100P(0xd8, "dimTo100"),

        UNKNOW(-1, "Unknow");

        public final int value;
        public final String name;

        private DimCommand(int value, String name) {
            this.value = value;
            this.name = name;
        }

        public static String getCommandName(int value) {
            for (DimCommand c : values()) {
                if (value == c.value) {
                    return c.name;
                }
            }

            return UNKNOW.name;
        }

        public static int getCommandValue(String name) {
            for (DimCommand c : values()) {
                if (name.equalsIgnoreCase(c.name)) {
                    return c.value;
                }
            }

            return UNKNOW.value;
        }

        /**
         * Returns the constant itself, so buildData can compare it with UNKNOW and read its code.
         * Names carry no percent sign, so callers strip it first.
         */
        public static DimCommand getCommand(String name) {
            for (DimCommand c : values()) {
                if (name.equalsIgnoreCase(c.name)) {
                    return c;
                }
            }

            return UNKNOW;
        }
    }

    /**
     * 指令值
     */
    public static enum Command {
        /**
         * On and Off are decoded state-bit values, not whole bytes. parse and resolvePushState
         * compare only against these two.
         */
        On(2, "on"),
        Off(1, "off"),
        DimTo10P(0x96, "dimTo10"),
        DimTo20P(0x9a, "dimTo20"),
        DimTo30P(0x9c, "dimTo30"),
        DimTo40P(0xa6, "dimTo40"),
        DimTo50P(0xaa, "dimTo50"),
        DimTo60P(0xb2, "dimTo60"),
        DimTo70P(0xb8, "dimTo70"),
        DimTo80P(0xca, "dimTo80"),
        DimTo90P(0xd2, "dimTo90"),
        DimTo100P(0xd8, "dimTo100"),

        // mark this as the unknow event
        UNKNOW(-1, "Unknow");

        public final int value;
        public final String name;

        private Command(int value, String name) {
            this.value = value;
            this.name = name;
        }

        public static String getCommandName(int value) {
            for (Command c : values()) {
                if (value == c.value) {
                    return c.name;
                }
            }

            return Command.UNKNOW.name;
        }

        public static int getCommandValue(String name) {
            for (Command c : values()) {
                if (name.equalsIgnoreCase(c.name)) {
                    return c.value;
                }
            }

            return Command.UNKNOW.value;
        }
    }

    /**
     * To parse HE event data and translate it to the structured data
     *
     * @param data 接收到的数据
     */
    public static Map<String, String> parse(String data) {
        if (!Utils.checkArguments(data)) {
            return null;
        }

        try {
            // A length other than fourteen, or any exception from the hex parse below, yields null
            // instead of an error.
            if (data.length() != 14) {
                return null;
            }

            HashMap<String, String> result = new HashMap<String, String>();

            result.put("sensortype", DEFAULT_TYPE);
            result.put("sensor", data);
            result.put("sensorname", "Switch");

            // 第11、12个字符是命令字节，其中含开关状态
            String command = data.substring(10, 12);
            // The state bits are read as in resolvePushState, so the result can only be Off (1),
            // On (2) or Unknown (0 or 3).
            int iCommand = Integer.parseInt(command, 16);
            // For example, byte 04 has both 0x18 bits clear, so (0x04 & 6) >> 1 = 2, which is on.
            // Byte 0A has 0x08 set, so 0x0A & 3 = 2, which is also on.
            if ((iCommand & 0x18) == 0) {
                iCommand = (iCommand & 6) >> 1;
            } else {
                iCommand = iCommand & 3;
            }
            // event keeps the raw byte text while eventname holds the decoded state. sensor holds
            // the whole telegram.
            result.put("event", data.substring(10, 12));
            result.put("eventname", Command.getCommandName(iCommand));

            return result;
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * To convert the data for push to the recorgnized data
     *
     * @param data 要转换的数据
     * @return 转换成AIOCM认识的数据
     */
    public static AioPushState[] resolvePushState(String data) throws AioPushException {
        if (data == null) {
            AioPushException e = new AioPushException("argument data is null");
            e.fillInStackTrace();

            throw e;
        }

        if (data.length() != 14) {
            AioPushException e = new AioPushException("argument data(" + data + ") format is invalid");
            e.fillInStackTrace();

            throw e;
        }

        String device = DEFAULT_TYPE;   //设备类型
        String adr = null;
        String state = null;

        String mlAddress = data.substring(10, 12);

        // Unlike parse, a non-hex byte here escapes as NumberFormatException rather than
        // AioPushException.
        int icmd = Integer.parseInt(mlAddress, 16);
        if ((icmd & 0x18) == 0) {
            // 普通命令和开关
            mlAddress = String.format(Locale.US, "%02X", icmd & ~6);
            mlAddress = mlAddress.toUpperCase();
            mlAddress = mlAddress.substring(mlAddress.length()-2, mlAddress.length());
            adr = data.substring(0, 10) + mlAddress + data.substring(12);
            icmd = (icmd & 6) >> 1;
        } else {
            // The timed form does the same for bits 0-1, so 0A and 09 both become 08.
            mlAddress = String.format(Locale.US, "%02X", icmd & ~3);
            mlAddress = mlAddress.toUpperCase();
            mlAddress = mlAddress.substring(mlAddress.length()-2, mlAddress.length());
            adr = data.substring(0, 10) + mlAddress + data.substring(12);
            icmd = icmd & 3;
        }

        // A decoded 0 or 3 matches neither branch, so state stays null and the exception below is
        // thrown.
        if (icmd == Command.On.value) {
            state = "on";
        } else if (icmd == Command.Off.value) {
            state = "off";
        }

        AioPushState[] asps = null;
        if (adr != null & state != null) {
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

    /**
     * To create the data for the control
     *
     * @param command 命令
     * @param address 收到HE设备 push状态是返回的device代码
     * @return 设备控制命令
     */
    public static String buildData(String command, String address) {
        // These fourteen zeros are returned as they are when address is not fourteen characters
        // long. address must not be null.
        StringBuilder data = new StringBuilder();
        data.append("00000000000000");

        if (address.length() == 14) {
            String keycode = "";
            // key is the sixth byte, which holds the state bits. b3 is the fourth byte, and only
            // the dim branch changes it.
            int key = Integer.parseInt(address.substring(10, 12), 16);
            int b3 = Integer.parseInt(address.substring(6, 8), 16);
            // Stripping the percent sign lets names such as dimTo50% match DimCommand's dimTo50.
            if (command.length() > 5) {
                command = command.replaceAll("%", "");
            }

            DimCommand dc = DimCommand.getCommand(command);
            if (dc != DimCommand.UNKNOW) {
                // Dim mode clears key's low five bits, the 0x08 timed flag included, sets 0x10,
                // and forces b3's top two bits to 01. For dimTo50, key 0x04 and b3 0x00 become
                // 0x10 and 0x40, with keycode AA.
                key = key & ~0x1F;
                key |= 0x10;
                b3 = b3 & ~0xC0;
                b3 |= 0x40;
                address = String.format(Locale.US, "%s%02X%s", address.substring(0, 6), b3, address.substring(8));
                keycode = String.format(Locale.US, "%02X", dc.value);
            } else {
                // Other commands keep the pushed last byte and rewrite only the state bits,
                // matching the decoding in parse.
                keycode = address.substring(12, 14);
                if ((key & 0x08) == 0) {
                    //普通的人为命令(Kommando)：00xx0yy0
                    key = key & (~6);
                    if (command.equalsIgnoreCase(Command.On.name)) {
                        // 4 is On's value 2 shifted into bits 1-2, and the 2 below is Off's value
                        // 1 shifted the same way. Any other command leaves the bits cleared.
                        key = key | 4;
                    } else if (command.equalsIgnoreCase(Command.Off.name) || command.equalsIgnoreCase("0")) {
                        key = key | 2;
                    }
                } else {
                    //延迟的人为命令(Zeitkommando)：00xx1yy0
                    key = key & (~3);
                    if (command.equalsIgnoreCase(Command.On.name)) {
                        // Here the state sits in bits 0-1, so On and Off are written directly as 2
                        // and 1.
                        key = key | 2;
                    } else if (command.equalsIgnoreCase(Command.Off.name) || command.equalsIgnoreCase("0")) {
                        key = key | 1;
                    }
                }
            }

            // The first five bytes are copied from the pushed address. Only the key byte and the
            // last byte are rewritten, and byte 3 for a dim request.
            String bits = address.substring(0, 10);
            data.delete(0, data.length());
            data.append(String.format(Locale.US, "%s%02X%s", bits, key, keycode));
        }

        return data.toString();
    }
}
