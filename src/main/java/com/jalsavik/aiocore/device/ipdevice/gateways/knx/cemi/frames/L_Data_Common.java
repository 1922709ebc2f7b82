/*
 * Holds the fields of a data frame as protected values, all zero by default. L_Data_cEMI sets them
 * in its constructor and writes them out in order.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.knx.cemi.frames;

import com.jalsavik.aiocore.device.ipdevice.gateways.knx.cemi.cEMI;

public abstract class L_Data_Common extends cEMI {
    
    protected byte MESSAGE_CODE = 0x00;
    
    protected byte ADD_INFO_LENGTH = 0x00;
    
    protected byte CONTROL_FIELD_1 = 0x00;
    
    protected byte CONTROL_FIELD_2 = 0x00;
    
    protected short SOURCE_ADDRESS = 0x0000;
    
    protected short DESTINATION_ADDRESS = 0x00;
    
    protected byte DATA_LENGTH = 0x00;
    
    protected byte TPCI_APCI = 0x00;
    
    protected byte APCI_DATA = 0x00;
}
