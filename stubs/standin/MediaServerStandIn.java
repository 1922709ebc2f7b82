/*
 * Keeps each entry in a map by object ID, with each container listing its children in the order
 * they were added, and builds Browse and Search results from that tree.
 */
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cybergarage.upnp.Action;

/**
 * Stand-in for a UPnP AV media server (ContentDirectory): an in-memory tree of containers and
 * items below the root container "0", which its owner fills, answered to Browse and Search as
 * DIDL-Lite, paged by StartingIndex and RequestedCount (0 for all). Search takes
 * {@code upnp:class derivedfrom "..."} or {@code upnp:class = "..."} or {@code *}. It serves no
 * media: an item's res URL points at /media/ on its own port.
 */
public class MediaServerStandIn extends UPnPDeviceStandIn {

	private static final Pattern CLASS_CRITERIA = Pattern.compile("upnp:class (derivedfrom|=) \"([^\"]*)\"");

	private static class Entry {
		String id, parentID, title, upnpClass, creator, mime, duration;
		long size;
		/** null for an item */
		List<Entry> children;
	}

	private final Map<String, Entry> entries = new HashMap<String, Entry>();

	public MediaServerStandIn() throws Exception {
		super("MediaServer", new String[][] { { "ContentDirectory",
				"Browse ObjectID BrowseFlag Filter StartingIndex RequestedCount SortCriteria > Result NumberReturned TotalMatches UpdateID",
				"Search ContainerID SearchCriteria Filter StartingIndex RequestedCount SortCriteria > Result NumberReturned TotalMatches UpdateID" } });
		container(null, "0", "root");
	}

	private synchronized Entry add(String parentID, String id, String title, String upnpClass) {
		Entry entry = new Entry();
		entry.id = id;
		entry.parentID = parentID == null ? "-1" : parentID;
		entry.title = title;
		entry.upnpClass = upnpClass;
		if (parentID != null)
			entries.get(parentID).children.add(entry);
		entries.put(id, entry);
		return entry;
	}

	public void container(String parentID, String id, String title) {
		add(parentID, id, title, "object.container.storageFolder").children = new ArrayList<Entry>();
	}

	/** @param duration H:MM:SS, or null */
	public void item(String parentID, String id, String title, String upnpClass, String creator, String mime, long size, String duration) {
		Entry entry = add(parentID, id, title, upnpClass);
		entry.creator = creator;
		entry.mime = mime;
		entry.size = size;
		entry.duration = duration;
	}

	public String url(String id) {
		return location.replace("/description.xml", "/media/" + id);
	}

	private void didl(StringBuilder sb, Entry entry) {
		if (entry.children != null)
			sb.append("<container id=\"").append(escape(entry.id)).append("\" parentID=\"").append(escape(entry.parentID))
					.append("\" childCount=\"").append(entry.children.size()).append("\" restricted=\"1\">");
		else
			sb.append("<item id=\"").append(escape(entry.id)).append("\" parentID=\"").append(escape(entry.parentID)).append("\" restricted=\"1\">");
		sb.append("<dc:title>").append(escape(entry.title)).append("</dc:title>");
		if (entry.creator != null)
			sb.append("<dc:creator>").append(escape(entry.creator)).append("</dc:creator>");
		sb.append("<upnp:class>").append(entry.upnpClass).append("</upnp:class>");
		if (entry.children != null) {
			sb.append("</container>");
			return;
		}
		sb.append("<res protocolInfo=\"http-get:*:").append(entry.mime).append(":*\" size=\"").append(entry.size).append('"');
		if (entry.duration != null)
			sb.append(" duration=\"").append(entry.duration).append('"');
		sb.append('>').append(escape(url(entry.id))).append("</res></item>");
	}

	private void searchBelow(Entry container, String operator, String upnpClass, List<Entry> found) {
		for (Entry child : container.children) {
			if (upnpClass == null || (operator.equals("=") ? child.upnpClass.equals(upnpClass) : child.upnpClass.startsWith(upnpClass)))
				found.add(child);
			if (child.children != null)
				searchBelow(child, operator, upnpClass, found);
		}
	}

	@Override
	public synchronized boolean actionControlReceived(Action action) {
		List<Entry> matches = new ArrayList<Entry>();
		if (action.getName().equals("Browse")) {
			Entry entry = entries.get(action.getArgumentValue("ObjectID"));
			if (entry == null)
				return fail(action, 701, "No such object");
			if ("BrowseMetadata".equals(action.getArgumentValue("BrowseFlag")))
				matches.add(entry);
			else if (!"BrowseDirectChildren".equals(action.getArgumentValue("BrowseFlag")))
				return fail(action, 402, "Invalid Args");
			else if (entry.children != null)
				matches.addAll(entry.children);
		} else {
			Entry container = entries.get(action.getArgumentValue("ContainerID"));
			if (container == null || container.children == null)
				return fail(action, 710, "No such container");
			String criteria = action.getArgumentValue("SearchCriteria");
			Matcher m = CLASS_CRITERIA.matcher(criteria);
			if (criteria.equals("*"))
				searchBelow(container, null, null, matches);
			else if (m.matches())
				searchBelow(container, m.group(1), m.group(2), matches);
			else
				return fail(action, 708, "Unsupported or invalid search criteria");
		}
		// Filter and SortCriteria are never read, so entries come in insertion order with all
		// their properties, while a real ContentDirectory sorts by SortCriteria and leaves out
		// properties the Filter does not ask for.
		int start = action.getArgumentIntegerValue("StartingIndex");
		int count = action.getArgumentIntegerValue("RequestedCount");
		int end = count == 0 ? matches.size() : Math.min(matches.size(), start + count);
		StringBuilder sb = new StringBuilder("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
				+ " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">");
		for (int i = start; i < end; i++)
			didl(sb, matches.get(i));
		action.setArgumentValue("Result", sb.append("</DIDL-Lite>").toString());
		action.setArgumentValue("NumberReturned", Math.max(0, end - start));
		action.setArgumentValue("TotalMatches", matches.size());
		// UpdateID stays 1 even after container or item change the tree; a real server raises it
		// when content changes.
		action.setArgumentValue("UpdateID", 1);
		return true;
	}

	/** Alone it serves one album with one track. */
	public static void main(String[] args) throws Exception {
		MediaServerStandIn server = new MediaServerStandIn();
		server.container("0", "1", "Album");
		server.item("1", "2", "Track", "object.item.audioItem.musicTrack", "Artist", "audio/mpeg", 1000, "0:03:00");
		System.out.println("media server stand-in: " + server.location);
	}
}
