package com.jalsavik.aiocore.device.ipdevice.gateways.knx.knxnetip.client;

/**
 * callback
 * 
 */
public interface KNXClientCallback {

	/**
	 * called when a command confirm is received
	 */
	public void onCommandConfirm();
	
	/**
	 * called when a status indication is received
	 * @param respData
	 * @param length
	 */
	public void onStatusIndicate(byte[] respData,int length);
}
