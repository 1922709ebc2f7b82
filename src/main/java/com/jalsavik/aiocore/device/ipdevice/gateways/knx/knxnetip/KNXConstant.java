/*
 * Collects KNXnet/IP constants as interface fields: header service type codes, host protocol
 * codes, error codes, connection and layer types, medium codes and timeouts. KNXPacketBuilder
 * reads the protocol, header and service values when it builds packets.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.knx.knxnetip;

public interface KNXConstant {
    public static final int IPV4_UDP = 0x01;
    
    public static final int IPV4_TCP = 0x02;
    
    /**
     * Service types are 16-bit codes carried in bytes 2 and 3 of a header. For example,
     * KNXPacketBuilder's tunnel request header holds 0x04, 0x20, which is TUNNELING_REQUEST.
     */
    public static final int ROUTING_INDICATION = 0x0530;
    
    public static final int ROUTING_LOST_MESSAGE = 0x0531;

    public static final int TUNNELING_REQUEST = 0x0420;
    
    public static final int TUNNELING_ACK = 0x0421;
    
    public static final int SEARCH_REQUEST = 0x0201;
    
    public static final int SEARCH_RESPONSE = 0x0202;
    
    public static final int DESCRIPTION_REQUEST = 0x0203;
    
    public static final int DESCRIPTION_RESPONSE = 0x0204; 
    
    public static final int CONNECT_REQUEST = 0x0205;
    
    public static final int CONNECT_RESPONSE = 0x0206;
    
    public static final int CONNECTIONSTATE_REQUEST = 0x0207;
    
    public static final int CONNECTIONSTATE_RESPONSE = 0x0208;
    
    public static final int DISCONNECT_REQUEST = 0x0209;
    
    public static final int DISCONNECT_RESPONSE = 0x020A;
    
    public static final int DEVICE_CONFIGURATION_REQUEST = 0x0310;
    
    public static final int DEVICE_CONFIGURATION_ACK = 0x0311;
    
    /**
     * This value is the second byte of every header KNXPacketBuilder writes.
     */
    public static final byte EIBNETIP_VERSION_10 = 0x10;
    
    /**
     * This value is the first header byte, and header() adds it to the body length. A 4-byte body
     * gives a total of 10 (0x000A), the length stored in the tunnel ack header.
     */
    public static final byte HEADER_SIZE_10 = 0x06;
    
    /**
     * The disconnect header's length 0x10 = 16 matches 6 header bytes plus 2 channel bytes plus
     * these 8.
     */
    public static final byte HPAI_STRUCTURE_LENGTH = 0x08;
    
    /**
     * Connection Errors
     */
    public static final int E_NO_MORE_CONNECTIONS = 0x24;

    /**
     * These error codes are ints, while the ones at the end of the interface are bytes.
     */
    public static final int E_CONNECTION_ID = 0x21;

    public static final int E_CONNECTION_TYPE = 0x22;

    public static final int E_CONNECTION_OPTION = 0x23;

    public static final int E_KNX_CONNECTION = 0x27;

    public static final int E_DATA_CONNECTION = 0x26;

    public static final int E_TUNNELING_LAYER = 0x29;
    
    /**
     * Connection type for ConnectionRequest Body
     */
    public static final int DEVICE_MGMT_CONNECTION = 0x03;

    public static final int TUNNEL_CONNECTION = 0x04;

    public static final int REMLOG_CONNECTION = 0x06;

    public static final int REMCONF_CONNECTION = 0x07;

    public static final int OBJSVR_CONNECTION = 0x08;
    

    
    /**
     * KNX layers for ConnectionRequest Body
     */
    public static final int TUNNEL_LINKLAYER = 0x02;

    public static final int TUNNEL_RAW = 0x04;

    public static final int TUNNEL_BUSMONITOR = 0x80;
    
    
    /**
     * Medium Codes
     */
    public static final int KNX_MEDIUM_TP1 = 0x02;

    public static final int KNX_MEDIUM_PL110 = 0x04;

    public static final int KNX_MEDIUM_RF = 0x10;

    /**
     * Every medium code is a distinct single bit: 0x01, 0x02, 0x04, 0x08 and 0x10.
     */
    public static final int KNX_MEDIUM_TP0 = 0x01;

    public static final int KNX_MEDIUM_PL132 = 0x08;
    
    /**
     * Execution timeouts
     */
    public static final int CONNECTIONSTATE_REQUEST_TIMEOUT = 10000; //  10s

    /**
     * Timeouts are in milliseconds, as the 10s note on 10000 shows. On that scale
     * CONNECTION_ALIVE_TIME is two minutes and TUNNELING_REQUEST_TIMEOUT is two seconds.
     */
    public static final int CONNECT_REQUEST_TIMEOUT = 10000;
    
    public static final int DEVICE_CONFIGURATION_REQUEST_TIMEOUT = 10000;
    
    public static final int TUNNELING_REQUEST_TIMEOUT = 2000;
    
    public static final int CONNECTION_ALIVE_TIME = 120000;
    
    public static final byte E_SEQUENCE_NUMBER = 0x04;
    
    public static final byte E_HOST_PROTOCOL_TYPE = 0x01;
    
    public static final byte E_NO_ERROR = 0x00;
    
    public static final byte E_VERSION_NOT_SUPPORTED = 0x02;
}
