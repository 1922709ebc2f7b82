/*
 * Contract for turning an XML stream into a DeviceInfoList.
 */
package com.jalsavik.aiocore.device;

import java.io.InputStream;

public interface IFDeviceInfoResolver {

	DeviceInfoList resolve(InputStream xmlStream) throws Exception;

}
