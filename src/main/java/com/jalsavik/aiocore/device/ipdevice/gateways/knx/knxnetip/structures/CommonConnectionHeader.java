package com.jalsavik.aiocore.device.ipdevice.gateways.knx.knxnetip.structures;

/**
 * The connection header of tunnelling requests and acks: 4 bytes
 * [length, channel id, sequence counter, reserved].
 */
public class CommonConnectionHeader {
    
    private byte[] data;
    
    public CommonConnectionHeader(byte channelId, byte sequence) {
        // The first byte, 4, is the header's own length.
        data = new byte[] {0x04, channelId, sequence, 0x00};
    }
    
    /**
     * Returns the stored array itself, so changes to it change this header.
     */
    public byte[] getData() {
        return data;
    }
}
