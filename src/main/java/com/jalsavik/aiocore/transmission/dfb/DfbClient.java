/*
 * Contract for sending remote key presses and activity requests to a host identified by its IP
 * address.
 */
package com.jalsavik.aiocore.transmission.dfb;

public interface DfbClient
{
	public void sendKey(String ipAddress, int rc, int sys, int code);
	public void sendKeyEx(String ipAddress, int rc, int sys, int code);
	public void requestActivity(String ipAddress, int act, int mode, int cookie);
	public void requestActivityEx(String ipAddress, int act, int mode, int cookie);
}
