package com.jalsavik.upnp.service.model;

/**
 * Output of GetProtocolInfo: the comma-separated protocolInfo lists the device sends and takes.
 */
public class ProtocolInfo extends AbstractResult {
	/**
	 * Entries look like "http-get:*:audio/mpeg:*".
	 */
	public String source;
	public String sink;
}
