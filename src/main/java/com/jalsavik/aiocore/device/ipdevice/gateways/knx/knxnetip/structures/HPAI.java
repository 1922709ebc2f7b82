package com.jalsavik.aiocore.device.ipdevice.gateways.knx.knxnetip.structures;

import com.jalsavik.aiocore.device.ipdevice.gateways.knx.knxnetip.KNXConstant;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Host Protocol Address Information: the endpoint of a KNXnet/IP connection, 8 bytes
 * [length, host protocol code, IPv4 address, port high byte, port low byte].
 */
public class HPAI {
    
    private byte[] data = new byte[KNXConstant.HPAI_STRUCTURE_LENGTH];
    
    public HPAI(int protocol, InetSocketAddress address) {
        // A null socket address gives no address and port 0.
        this(protocol, address == null ? null : address.getAddress(), address == null ? 0 : address.getPort());
    }
    
    /**
     * An address that is not IPv4, or none, is written as 0.0.0.0.
     */
    public HPAI(int protocol, InetAddress address, int port) {
        data[0] = KNXConstant.HPAI_STRUCTURE_LENGTH;
        // Only the low byte of protocol is kept.
        data[1] = (byte)protocol;
        if (address instanceof Inet4Address) {
            System.arraycopy(address.getAddress(), 0, data, 2, 4);
        }
        // The port is written big-endian. For example, 3671 = 0x0E57 gives data[6] = 0x0E and
        // data[7] = 0x57. Bits above 16 are dropped.
        data[6] = (byte)((port & 0xFF00) >> 8);
        data[7] = (byte)(port & 0xFF);
    }
    
    /**
     * Returns the stored array, not a copy.
     */
    public byte[] getData() {
        return data;
    }
}
