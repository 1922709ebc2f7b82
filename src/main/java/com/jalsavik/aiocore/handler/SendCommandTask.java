/*
 * Bundles one command for the executor: the target device (a cam, gateway, IP device or HTTP
 * device, as chosen by sendCommand), the command, and two callbacks, one for the command result
 * and one for state updates. All fields are fixed at construction.
 */
package com.jalsavik.aiocore.handler;

import com.jalsavik.aiocore.Command;
import com.jalsavik.aiocore.CommandCallback;
import com.jalsavik.aiocore.StateCallback;
import com.jalsavik.aiocore.device.Device;

public class SendCommandTask extends DeviceOperationTask {

    private final Command command;
    private final CommandCallback commandCallback;
    private final StateCallback stateCallback;

    /**
     * Package-private, so only code in this package can create send tasks.
     */
    SendCommandTask(Device device, Command command, CommandCallback commandCallback, StateCallback stateCallback) {
        super(device);
        this.command = command;
        this.commandCallback = commandCallback;
        this.stateCallback = stateCallback;
    }

    public Command getCommand() {
        return command;
    }

    public CommandCallback getCommandCallback() {
        return commandCallback;
    }

    public StateCallback getStateCallback() {
        return stateCallback;
    }

}
