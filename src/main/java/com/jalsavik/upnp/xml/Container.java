package com.jalsavik.upnp.xml;

/**
 * A DIDL-Lite container; childCount is 0 when the server leaves the optional attribute out.
 */
public class Container extends DidlObject {
	public int childCount;

	@Override
	public boolean isContainer() {
		return true;
	}
}
