package com.jalsavik.aiocore.device.ipdevice.gateways.knx.knxnetip;

import com.jalsavik.aiocore.device.ipdevice.gateways.knx.knxnetip.structures.CRI;
import com.jalsavik.aiocore.device.ipdevice.gateways.knx.knxnetip.structures.HPAI;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class KNXPacketBuilder {
    
    /* default KNX UDP Header 10 - connection request */
    private byte[] CONNECT_HEADER = {0x06, 0x10, 0x02, 0x05, 0x0, 0x1A};
    
    /* default KNX UDP Header 10 - disconnect */
    private byte[] DISCONNECT_HEADER = {0x06, 0x10, 0x02, 0x09, 0x0, 0x10};
    
    /* default KNX UDP Header 10 - tunnel request (host to dest) */
    private byte[] TUNNELING_REQUEST_HEADER = {0x06, 0x10, 0x04, 0x20, 0x0, 0x0};
    
    /* default KNX UDP Header 10 - tunnel ack */
    private byte[] TUNNELING_ACK_HEADER = {0x06, 0x10, 0x04, 0x21, 0x0, 0x0A};

    /**
     * builds a connect request; only UDP is supported, otherwise null is returned
     */
    public byte[] connectionReq(int length, int com, InetSocketAddress hostAddress, InetSocketAddress connectionAddress) {
        // The length parameter is not used; the length comes from the fixed header.
        if (com == KNXConstant.IPV4_UDP) {
            byte[] header = CONNECT_HEADER;
            byte[] clientHPAI = new HPAI(KNXConstant.IPV4_UDP,hostAddress).getData();
            byte[] serverHPAI = new HPAI(KNXConstant.IPV4_UDP,connectionAddress).getData();
            byte[] cri = new CRI().getData();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            // write
            bo.write(header, 0, header.length);
            bo.write(clientHPAI, 0, clientHPAI.length);
            bo.write(serverHPAI, 0, serverHPAI.length);
            bo.write(cri, 0, cri.length);
            byte[] packet = bo.toByteArray();
            try {
                bo.close();
            } catch(IOException e) {
                e.printStackTrace();
            }
            return packet;
        }
        return null;
    }
    
    /**
     * builds a connect request; only UDP is supported, otherwise null is returned
     */
    public byte[] connectionReq(int length, int com, 
            InetAddress hostAddress, int hostPort, 
            InetAddress connectionAddress, int connectionPort) {
        if (com == KNXConstant.IPV4_UDP) {
            byte[] header = CONNECT_HEADER;
            byte[] clientHPAI = new HPAI(KNXConstant.IPV4_UDP,hostAddress, hostPort).getData();
            byte[] serverHPAI = new HPAI(KNXConstant.IPV4_UDP,connectionAddress, connectionPort).getData();
            byte[] cri = new CRI().getData();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            // write
            bo.write(header, 0, header.length);
            bo.write(clientHPAI, 0, clientHPAI.length);
            bo.write(serverHPAI, 0, serverHPAI.length);
            bo.write(cri, 0, cri.length);
            byte[] packet = bo.toByteArray();
            try {
                bo.close();
            } catch(IOException e) {
                e.printStackTrace();
            }
            return packet;
        }
        return null;
    }
    
    /**
     * builds a disconnect request; only UDP is supported, otherwise null is returned
     */
    public byte[] disconnectReq(int channelId, int com, InetSocketAddress address) {
        if (com == KNXConstant.IPV4_UDP) {
            byte[] header = DISCONNECT_HEADER;
            // Only the low 8 bits of the channel id are sent, and the following byte is reserved
            // as 0.
            byte b1 = (byte)(channelId & 0xFF);
            byte b2 = (byte)(0x00);
            byte[] clientHPAI = new HPAI(KNXConstant.IPV4_UDP, address).getData();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            // write
            bo.write(header, 0, header.length);
            bo.write(b1);
            bo.write(b2);
            bo.write(clientHPAI, 0, clientHPAI.length);
            byte[] packet = bo.toByteArray();
            try {
                bo.close();
            } catch(IOException e) {
                e.printStackTrace();
            }
            return packet;
        }
        return null;
    }
    
    /**
     * builds a disconnect request; only UDP is supported, otherwise null is returned
     */
    public byte[] disconnectReq(int channelId, int com, InetAddress address, int port) {
        if (com == KNXConstant.IPV4_UDP) {
            byte[] header = DISCONNECT_HEADER;
            byte b1 = (byte)(channelId & 0xFF);
            byte b2 = (byte)(0x00);
            byte[] clientHPAI = new HPAI(KNXConstant.IPV4_UDP, address, port).getData();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            // write
            bo.write(header, 0, header.length);
            bo.write(b1);
            bo.write(b2);
            bo.write(clientHPAI, 0, clientHPAI.length);
            byte[] packet = bo.toByteArray();
            try {
                bo.close();
            } catch(IOException e) {
                e.printStackTrace();
            }
            return packet;
        }
        return null;
    }
    
    /**
     * @param service the service type
     * @param bodyLength the length of the body following the header
     * @return the header, or null for an unsupported service type
     */
    public byte[] header(int service, int bodyLength) {
        // This returns the shared header array itself, not a copy. Writing the length changes it
        // for every later caller, including disconnectReq, so results must be used before header
        // is called again.
        byte[] result = null;
        // calc length: body plus header size
        int length = bodyLength + KNXConstant.HEADER_SIZE_10;
        byte hilb = (byte)((length & 0xFF00) >> 8); // Hibyte
        byte lolb = (byte)(length & 0xFF); // Lobyte
        
        switch(service) {
        case KNXConstant.TUNNELING_REQUEST:
            result = TUNNELING_REQUEST_HEADER;
            result[4] = hilb;
            result[5] = lolb;
            break;
        case KNXConstant.TUNNELING_ACK:
            result = TUNNELING_ACK_HEADER;
            result[4] = hilb;
            result[5] = lolb;
            break;
        case KNXConstant.DISCONNECT_REQUEST:
            result = DISCONNECT_HEADER;
            result[4] = hilb;
            result[5] = lolb;
            break;
        }
        return result;
    }
}
