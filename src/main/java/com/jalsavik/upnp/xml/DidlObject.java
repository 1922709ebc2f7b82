package com.jalsavik.upnp.xml;

import com.jalsavik.upnp.av.MediaServer;

import java.util.ArrayList;
import java.util.List;

/**
 * A container or item of a DIDL-Lite document, with the media server it came from. The
 * multi-valued properties stay null until the document has the element.
 */
public class DidlObject {
	public MediaServer mediaServer;
	public String id;
	public String parentID;
	public String title;
	public String creator;
	public String originalTrackNumber;
	/**
	 * restricted is written as this number into Item metadata, so keep both at 0 or 1.
	 */
	public int neverPlayable;
	public int restricted;
	public ObjectClass clazz;
	public List<String> searchClass;
	public List<String> createClass;
	public List<String> writeStatus;
	public List<String> artist;
	public List<String> actor;
	public List<String> author;
	public List<String> producer;
	public List<String> director;
	public List<String> genre;
	public List<String> album;
	public List<String> playlist;
	public List<String> albumArtURI;
	public List<String> artistDiscographyURI;
	public List<String> lyricsURI;
	public List<String> longDescription;
	public List<String> icon;
	public List<String> region;
	public List<String> rights;
	/**
	 * Unlike the lists above, never null: it starts empty.
	 */
	public List<Res> resList = new ArrayList<Res>();

	/**
	 * Container overrides this to return true.
	 */
	public boolean isContainer() {
		return false;
	}
}
