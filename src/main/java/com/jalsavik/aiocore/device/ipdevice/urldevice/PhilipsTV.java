/*
 * Turns a named command into a key code and hands it to a dfb client for the device at ipAddress.
 * The constructor takes the default dfb client and logger from the factories, setDeviceInfo
 * supplies the name-to-code table, and sendCommand needs that table to be set before it runs; it
 * reports each outcome as an ExecuteCommandResultEvent.
 */
package com.jalsavik.aiocore.device.ipdevice.urldevice;

import com.jalsavik.aiocore.Command;
import com.jalsavik.aiocore.ExecuteCommandResultEvent;
import com.jalsavik.aiocore.device.DeviceInfo;
import com.jalsavik.aiocore.device.ipdevice.IPDevice;
import com.jalsavik.aiocore.logger.Logger;
import com.jalsavik.aiocore.logger.LoggerFactory;
import com.jalsavik.aiocore.transmission.dfb.DfbClient;
import com.jalsavik.aiocore.transmission.dfb.DfbClientFactory;

public class PhilipsTV extends IPDevice implements IPControlable {
    /**
     * Stays null when the constructor gets no factory, and then sendCommand fails every call with
     * "dfb client is null".
     */
    private        DfbClient dfbClient;
    private        Logger    logger;
    /**
     * Passed unchanged, together with _SYS, as the second and third arguments of every sendKey
     * call.
     */
    private final  int       _RC6 = 3;
    private final  int       _SYS = 0;



    public PhilipsTV(DfbClientFactory dfbFactory,LoggerFactory loggerFactory) {
        if (dfbFactory != null) {
            dfbClient = dfbFactory.getDfbClient(DfbClientFactory.DfbClientType.DEFAULT);
        }
        if (loggerFactory != null) {
            logger    = loggerFactory.getLogger(LoggerFactory.LoggerType.DEFAULT,PhilipsTV.class);
        }
    }

    @Override
    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    /**
     * Synchronized so that concurrent commands reach the shared dfb client one at a time. Failures
     * come back as events with a false flag and a message rather than as exceptions, except that
     * the looked-up code must parse as an integer: otherwise Integer.valueOf throws
     * NumberFormatException, and it leaves this method.
     */
    @Override
    synchronized public ExecuteCommandResultEvent sendCommand(Command command) {
        if(dfbClient == null) {
            if(logger != null) {
                logger.error("dfb client is null");
            }
            ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, false, command,"dfb client is null");
            return event;
        }

        String cmd = command.getFunction();
        if(cmd == null || cmd.equals("")) {
            ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, false, command,"cmd is null");
            return event;
        }
        // Example: if the table maps "POWER" to "12", sendKey receives 12.
        String codeToSend = deviceInfo.getCode(cmd);
        if(codeToSend == null) {
            ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, false, command,"codeToSend is null");
            return event;
        }
        dfbClient.sendKey(ipAddress,_RC6,_SYS,Integer.valueOf(codeToSend));
        ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, true, command,null);
        return event;
    }

}
