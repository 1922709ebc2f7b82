package com.jalsavik.aiocore.device.ipdevice.gateways.knx.knxnetip;

import java.io.IOException;

public interface ConnectionManagerCallback {
    public void onSocketError(Throwable e);
    
    public void onInvalidPacket(byte[] data, int off, Throwable e);
    
    /**
     * The return value is a boolean whose meaning is defined by the caller. The length is the
     * packet's length in data.
     */
    public boolean onPacketReceived(int serviceType, byte[] data, int length) throws IOException;
    
    public void onSocketIdle();
}
