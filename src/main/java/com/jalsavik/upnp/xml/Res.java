package com.jalsavik.upnp.xml;

import com.jalsavik.upnp.service.model.MediaTime;

/**
 * A res element of an item: the URL of one form of the media and what the server says of it.
 */
public class Res {
	public String resUrl;
	public String protocolInfo;
	public long size;
	public int bitrate;
	public String resolution;
	public MediaTime duration;

	/**
	 * Reads the duration attribute, H+:MM:SS[.F+]; null or another form leaves it unknown.
	 */
	public void setDuration(String duration) {
		if (duration == null)
			return;
		// "1:02:05.500" gives 3725500 ms, the fraction rounded to whole ms. A bad value keeps any
		// earlier duration.
		String[] hms = duration.split(":");
		try {
			this.duration = new MediaTime(Long.parseLong(hms[0]) * 3600000 + Long.parseLong(hms[1]) * 60000
					+ Math.round(Double.parseDouble(hms[2]) * 1000));
		} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {}
	}
}
