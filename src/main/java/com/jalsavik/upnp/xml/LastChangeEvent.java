/*
 * A parsed LastChange event: one Instance for each InstanceID in instanceMap, each holding the
 * AVTransport state variables as raw strings.
 */
package com.jalsavik.upnp.xml;

import java.util.HashMap;
import java.util.Map;

/**
 * The state variables of one LastChange event, per InstanceID. A variable the event does not
 * carry stays null.
 */
public class LastChangeEvent {
	/**
	 * Keyed by the InstanceID as text; the map starts empty.
	 */
	public Map<String, Instance> instanceMap = new HashMap<String, Instance>();

	/**
	 * Values are kept as they were sent, numbers and durations included, so callers must parse
	 * them themselves.
	 */
	public static class Instance {
		public String id;
		public String transportState;
		public String transportStatus;
		public String playbackStorageMedium;
		public String recordStorageMedium;
		public String possiblePlaybakStorageMedia;
		public String possibleRecordStorageMedia;
		public String currentPlayMode;
		public String transportPlaySpeed;
		public String recordMediumWriteStatus;
		public String currentRecordQualityMode;
		public String possibleRecordQualityMode;
		public String numberOfTracks;
		public String currentTrack;
		public String currentTrackDuration;
		public String currentMediaDuration;
		public String currentTrackMetadata;
		public String currentTrackURI;
		public String avTransportURI;
		public String nextAVTransportURI;
		public String currentTransportActions;
	}
}
