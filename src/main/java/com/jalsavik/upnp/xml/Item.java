/*
 * DIDL-Lite item that can write itself back out as a one-item DIDL-Lite document. getMetadata
 * writes id, parentID, restricted and title, then creator and class when set, then one res element
 * for each entry of resList, with text passed through escape.
 */
package com.jalsavik.upnp.xml;

/**
 * A DIDL-Lite item; refID names the item it refers to, if any.
 */
public class Item extends DidlObject {
	public String refID;

	public Res getFirstRes() {
		// resList starts as an empty list, so null here means only that the item has no res.
		return resList.isEmpty() ? null : resList.get(0);
	}

	/**
	 * This item as a DIDL-Lite document, the metadata that goes with its URL to a renderer.
	 */
	public String getMetadata() {
		StringBuilder sb = new StringBuilder("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
				+ " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">");
		sb.append("<item id=\"").append(escape(id)).append("\" parentID=\"").append(escape(parentID))
				.append("\" restricted=\"").append(restricted).append("\">");
		sb.append("<dc:title>").append(escape(title)).append("</dc:title>");
		if (creator != null)
			sb.append("<dc:creator>").append(escape(creator)).append("</dc:creator>");
		if (clazz != null)
			sb.append("<upnp:class>").append(escape(clazz.toString())).append("</upnp:class>");
		for (Res res : resList) {
			sb.append("<res protocolInfo=\"").append(escape(res.protocolInfo)).append('"');
			// duration is written through MediaTime.toString as H:MM:SS and is not escaped.
			if (res.duration != null)
				sb.append(" duration=\"").append(res.duration).append('"');
			sb.append('>').append(escape(res.resUrl)).append("</res>");
		}
		return sb.append("</item></DIDL-Lite>").toString();
	}

	private static String escape(String text) {
		if (text == null)
			return "";
		// The ampersand is replaced first, so that the entities added after it are not escaped
		// twice. Null gives empty text, so a missing title still writes an empty dc:title.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
