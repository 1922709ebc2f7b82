/*
 * Base for executor tasks; it holds the one device that an operation targets, fixed at
 * construction.
 */
package com.jalsavik.aiocore.handler;

import com.jalsavik.aiocore.device.Device;

public class DeviceOperationTask {

    private final Device device;

    DeviceOperationTask(Device device) {
        this.device = device;
    }

    public Device getDevice() {
        return device;
    }
}
