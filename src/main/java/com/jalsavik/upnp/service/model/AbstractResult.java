package com.jalsavik.upnp.service.model;

/**
 * Outcome of one UPnP action. errorCode is -1 when the device has no such action, else the UPnP
 * status of a failed call; value holds the single output of actions that return one.
 */
public class AbstractResult {
	/**
	 * Public fields with Java defaults: false, 0 and null until the call fills them.
	 */
	public boolean isSuccess;
	public int errorCode;
	public String errDesc;
	public String value;
}
