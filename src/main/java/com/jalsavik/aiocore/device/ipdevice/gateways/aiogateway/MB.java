package com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway;

import com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway.push.AioPushException;
import com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway.push.AioPushState;

/**
 * Push states are resolved the same way as for AMIS.
 */
public abstract class MB {

    /**
     * MB frames carry the same layout as AMIS.
     */
    public static AioPushState[] resolvePushState(String data)
            throws AioPushException {
        return AMIS.resolvePushState(data);
    }
}
