package com.jalsavik.upnp.xml;

/**
 * The upnp:class of an object, such as object.item.audioItem.musicTrack.
 */
public class ObjectClass {
	private String upnpClass;

	public ObjectClass(String upnpClass) {
		this.upnpClass = upnpClass;
	}

	@Override
	public String toString() {
		// The text as given; Item.getMetadata escapes it into upnp:class.
		return upnpClass;
	}
}
