package com.jalsavik.aiocore.device.ipdevice.gateways.knx.knxnetip;

import java.io.IOException;

public interface ConnectionManagerCallback {
    public void onSocketError(Throwable e);
    
    public void onInvalidPacket(byte[] data, int off, Throwable e);
    
    /**
     * The return value is a boolean whose meaning is defined by the caller. The offset marks where
     * the body starts in data.
     */
    public boolean onPacketReceived(int serviceType, byte[] data, int off) throws IOException;
    
    public void onSocketIdle();
}
