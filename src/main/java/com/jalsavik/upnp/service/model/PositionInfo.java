/*
 * GetPositionInfo outputs: the track number and counters as ints; durations, times, URI and
 * metadata as strings.
 */
package com.jalsavik.upnp.service.model;

/**
 * Output of GetPositionInfo.
 */
public class PositionInfo extends AbstractResult {
	public int track;
	public String tractDuration;
	public String tractMetaData;
	public String tractURI;
	public String relTime;
	public String absTime;
	public int relCount;
	public int absCount;
}
