/*
 * Carries one state query to the executor. It holds the gateway to ask, the per-device string maps
 * built by getStates (keys stateDevice, data, type, address and an optional channel), and the
 * callback for the result.
 */
package com.jalsavik.aiocore.handler;

import com.jalsavik.aiocore.StateCallback;
import com.jalsavik.aiocore.device.Device;

import java.util.List;
import java.util.Map;

public class GetStatesTask extends DeviceOperationTask{

    private final List<Map<String, String>> stateDevices;
    private final StateCallback callback;

    public GetStatesTask(Device device, List<Map<String, String>> stateDevices, StateCallback callback) {
        super(device);
        this.stateDevices = stateDevices;
        this.callback = callback;
    }

    public List<Map<String, String>> getStateDevices() {
        return stateDevices;
    }

    public StateCallback getCallback() {
        return callback;
    }

}
