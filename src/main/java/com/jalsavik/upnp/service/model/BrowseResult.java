package com.jalsavik.upnp.service.model;

/**
 * Output of Browse and Search: the DIDL-Lite document and its counts.
 */
public class BrowseResult extends AbstractResult {
	/**
	 * DIDL-Lite XML as text; numberReturned counts its objects, totalMatches all that match.
	 */
	public String result;
	public int numberReturned;
	public int totalMatches;
	public int updateID;
}
