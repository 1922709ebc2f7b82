/*
 * GetMediaInfo's output arguments, track count and durations included, kept as raw strings next to
 * the inherited success and error fields.
 */
package com.jalsavik.upnp.service.model;

/**
 * Output of GetMediaInfo.
 */
public class MediaInfo extends AbstractResult {
	public String nrTracks;
	public String mediaDuration;
	public String currentURI;
	public String currentURIMetaData;
	public String nextURI;
	public String nextURIMetaData;
	public String playMedium;
	public String recordMedium;
	public String writeStatus;
}
