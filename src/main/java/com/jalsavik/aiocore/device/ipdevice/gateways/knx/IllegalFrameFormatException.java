/*
 * Declares a class with no members and no explicit superclass.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.knx;

public class IllegalFrameFormatException {

}
