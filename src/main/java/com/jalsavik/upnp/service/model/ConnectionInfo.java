/*
 * Result of GetCurrentConnectionInfo: its output arguments as strings, beside the shared success
 * and error fields.
 */
package com.jalsavik.upnp.service.model;

/**
 * Output of GetCurrentConnectionInfo.
 */
public class ConnectionInfo extends AbstractResult {
	public String resID;
	public String avTransportID;
	public String protocolInfo;
	public String peerConnectionManager;
	public String peerConnectionID;
	public String direction;
	public String status;
}
