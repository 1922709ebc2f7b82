package com.jalsavik.aiocore.device.ipdevice.gateways.knx.knxnetip.structures;

import com.jalsavik.aiocore.device.ipdevice.gateways.knx.knxnetip.KNXConstant;

/**
 * Connection Request Information of a tunnel on the link layer: 4 bytes
 * [length, connection type, KNX layer, reserved].
 */
public class CRI {
    
    /**
     * Builds a new array on each call, so a caller may change the one it gets.
     */
    public byte[] getData() {
        // The first byte, 4, is the structure's own length.
        return new byte[] {0x04, KNXConstant.TUNNEL_CONNECTION, KNXConstant.TUNNEL_LINKLAYER, 0x00};
    }
}
