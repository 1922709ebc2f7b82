/*
 * GetTransportInfo outputs: transport state, status and speed, kept as strings.
 */
package com.jalsavik.upnp.service.model;

/**
 * Output of GetTransportInfo.
 */
public class TransportInfo extends AbstractResult {
	public String currentTransportState;
	public String currentTransportStatus;
	public String CurrentSpeed;
}
