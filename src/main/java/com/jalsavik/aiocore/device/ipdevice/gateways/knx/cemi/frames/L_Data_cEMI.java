package com.jalsavik.aiocore.device.ipdevice.gateways.knx.cemi.frames;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class L_Data_cEMI extends L_Data_Common {

    public static final byte L_DATA_REQ = 0x11;
    
    public static final byte L_DATA_CON = 0x2e;
    
    public static final byte L_DATA_IND = 0x29;
    
    private byte[] data;
    
    /**
     * creates an L_Data.req frame
     * @param data the data will be send to the destination bus unit
     * @param destination the physical or group address
     */
    public L_Data_cEMI(byte[] data, int destination) {
        super();
        // init
        this.MESSAGE_CODE = L_DATA_REQ;
        this.ADD_INFO_LENGTH = 0x00;
        this.CONTROL_FIELD_1 = (byte)0xBC;
        this.CONTROL_FIELD_2 = (byte)0xE0;
        this.SOURCE_ADDRESS = 0;
        this.DESTINATION_ADDRESS = (short)destination;
        // A null payload still reports one data byte, which is the APCI_DATA byte of 0.
        this.DATA_LENGTH = (data == null) ? (byte)0x01 : (byte)data.length;
        this.TPCI_APCI = 0x00;
        // The first payload byte is merged into the APCI byte, and only the remaining bytes are
        // kept as extra data.
        this.APCI_DATA = (data == null) ? (byte)0x00 : (byte)(0x00 | data[0]);
        // setup additional data
        if (data != null && data.length > 1) {
            // When the payload has one byte or fewer, data stays null and nothing follows
            // APCI_DATA.
            this.data = new byte[data.length-1];
            System.arraycopy(data, 1, this.data, 0, data.length-1);
        }
    }

    /**
     * The 11-byte frame is written in this fixed order: code, info length, two control bytes,
     * source, destination, length, TPCI, APCI. Addresses are big-endian.
     */
    public byte[] getData() throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        // put
        bo.write(MESSAGE_CODE);
        bo.write(ADD_INFO_LENGTH);
        bo.write(CONTROL_FIELD_1);
        bo.write(CONTROL_FIELD_2);
        bo.write(getHighByte(SOURCE_ADDRESS));
        bo.write(getLowByte(SOURCE_ADDRESS));
        bo.write(getHighByte(DESTINATION_ADDRESS));
        bo.write(getLowByte(DESTINATION_ADDRESS));
        bo.write(DATA_LENGTH);
        bo.write(TPCI_APCI);
        bo.write(APCI_DATA);
        if (data != null)
            bo.write(data);
        byte[] result = bo.toByteArray();
        bo.close();
        return result;
    }
    
    /**
     * @param data a 16 bit value
     * @return the high byte of the value
     */
    private byte getHighByte(int data) {
        return (byte)((data & 0xFF00) >> 8);
    }
    
    /**
     * @param data a 16 bit value
     * @return the low byte of the value
     */
    private byte getLowByte(int data) {
        return (byte)(data & 0xFF);
    }
    
}
