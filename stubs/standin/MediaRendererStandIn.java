/*
 * Answers every action from fields kept for instance 0 alone, so any other InstanceID fails with
 * 718, and nothing advances the position: RelTime stays where SetAVTransportURI, Stop or Seek left
 * it, whereas a real renderer's position moves on while PLAYING.
 */
package standin;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cybergarage.upnp.Action;

/**
 * Stand-in for a UPnP AV media renderer (AVTransport, RenderingControl, ConnectionManager) that
 * plays nothing: instance 0 keeps the transport state that the actions change (URI and metadata,
 * STOPPED/PLAYING/PAUSED_PLAYBACK, the position a seek sets) and the rendering values per
 * channel, and each transport change is sent to subscribers as a LastChange event.
 */
public class MediaRendererStandIn extends UPnPDeviceStandIn {

	public static final String SINK = "http-get:*:audio/mpeg:*,http-get:*:video/mp4:*,http-get:*:image/jpeg:*";
	private static final Pattern DURATION = Pattern.compile("duration=\"([^\"]*)\"");

	private String uri = "";
	private String metadata = "";
	private String state = "NO_MEDIA_PRESENT";
	private String speed = "1";
	private String relTime = "0:00:00";
	/** Volume, Mute, Brightness, ... per channel ("VolumeMaster"), as the Set actions left them. */
	private final Map<String, String> rendering = new HashMap<String, String>();

	public MediaRendererStandIn() throws Exception {
		super("MediaRenderer", new String[][] {
				{ "AVTransport", "SetAVTransportURI InstanceID CurrentURI CurrentURIMetaData",
						"GetMediaInfo InstanceID > NrTracks MediaDuration CurrentURI CurrentURIMetaData NextURI NextURIMetaData PlayMedium RecordMedium WriteStatus",
						"GetTransportInfo InstanceID > CurrentTransportState CurrentTransportStatus CurrentSpeed",
						"GetPositionInfo InstanceID > Track TrackDuration TrackMetaData TrackURI RelTime AbsTime RelCount AbsCount",
						"Play InstanceID Speed", "Pause InstanceID", "Stop InstanceID", "Seek InstanceID Unit Target", "Next InstanceID",
						"Previous InstanceID" },
				{ "RenderingControl", "ListPresets InstanceID > CurrentPresetNameList", "SelectPreset InstanceID PresetName",
						"GetVolume InstanceID Channel > CurrentVolume", "SetVolume InstanceID Channel DesiredVolume",
						"GetMute InstanceID Channel > CurrentMute", "SetMute InstanceID Channel DesiredMute",
						"GetBrightness InstanceID > CurrentBrightness", "SetBrightness InstanceID DesiredBrightness",
						"GetContrast InstanceID > CurrentContrast", "SetContrast InstanceID DesiredContrast",
						"GetSharpness InstanceID > CurrentSharpness", "SetSharpness InstanceID DesiredSharpness" },
				{ "ConnectionManager", "GetProtocolInfo > Source Sink", "GetCurrentConnectionIDs > ConnectionIDs",
						"GetCurrentConnectionInfo ConnectionID > RcsID AVTransportID ProtocolInfo PeerConnectionManager PeerConnectionID Direction Status" } },
				"LastChange");
		selectFactoryDefaults();
		lastChange();
	}

	private void selectFactoryDefaults() {
		rendering.put("VolumeMaster", "20");
		rendering.put("MuteMaster", "0");
		rendering.put("Brightness", "50");
		rendering.put("Contrast", "50");
		rendering.put("Sharpness", "50");
	}

	private String trackDuration() {
		Matcher m = DURATION.matcher(metadata);
		return m.find() ? m.group(1) : "0:00:00";
	}

	/** Sends instance 0's transport state as a LastChange event. */
	private void lastChange() {
		StringBuilder sb = new StringBuilder("<Event xmlns=\"urn:schemas-upnp-org:metadata-1-0/AVT/\"><InstanceID val=\"0\">");
		String[][] values = { { "TransportState", state }, { "TransportStatus", "OK" }, { "TransportPlaySpeed", speed },
				{ "NumberOfTracks", uri.isEmpty() ? "0" : "1" }, { "CurrentTrack", uri.isEmpty() ? "0" : "1" },
				{ "AVTransportURI", uri }, { "CurrentTrackURI", uri }, { "CurrentTrackMetaData", metadata },
				{ "CurrentTrackDuration", trackDuration() } };
		for (String[] value : values)
			sb.append('<').append(value[0]).append(" val=\"").append(escape(value[1])).append("\"/>");
		event("AVTransport", "LastChange", sb.append("</InstanceID></Event>").toString());
	}

	@Override
	public synchronized boolean actionControlReceived(Action action) {
		String name = action.getName();
		if (action.getArgument("InstanceID") != null && !"0".equals(action.getArgumentValue("InstanceID")))
			return fail(action, 718, "Invalid InstanceID");
		String transition = state;
		switch (name) {
		case "SetAVTransportURI":
			uri = action.getArgumentValue("CurrentURI");
			metadata = action.getArgumentValue("CurrentURIMetaData");
			relTime = "0:00:00";
			state = "STOPPED";
			break;
		case "Play":
			if (uri.isEmpty())
				return fail(action, 701, "Transition not available");
			// Speed is stored unchecked, so any value plays; a real renderer rejects a speed it
			// does not support with error 717.
			speed = action.getArgumentValue("Speed");
			state = "PLAYING";
			break;
		case "Pause":
			if (!state.equals("PLAYING"))
				return fail(action, 701, "Transition not available");
			state = "PAUSED_PLAYBACK";
			break;
		case "Stop":
			if (uri.isEmpty())
				return fail(action, 701, "Transition not available");
			relTime = "0:00:00";
			state = "STOPPED";
			break;
		case "Seek":
			String unit = action.getArgumentValue("Unit");
			if (!unit.equals("REL_TIME") && !unit.equals("ABS_TIME"))
				return fail(action, 710, "Seek mode not supported");
			if (uri.isEmpty())
				return fail(action, 701, "Transition not available");
			relTime = action.getArgumentValue("Target");
			break;
		case "Next":
		case "Previous":
			return fail(action, 711, "Illegal seek target");
		case "GetMediaInfo":
			action.setArgumentValue("NrTracks", uri.isEmpty() ? 0 : 1);
			action.setArgumentValue("MediaDuration", trackDuration());
			action.setArgumentValue("CurrentURI", uri);
			action.setArgumentValue("CurrentURIMetaData", metadata);
			action.setArgumentValue("NextURI", "");
			action.setArgumentValue("NextURIMetaData", "");
			action.setArgumentValue("PlayMedium", uri.isEmpty() ? "NONE" : "NETWORK");
			action.setArgumentValue("RecordMedium", "NOT_IMPLEMENTED");
			action.setArgumentValue("WriteStatus", "NOT_IMPLEMENTED");
			return true;
		case "GetTransportInfo":
			action.setArgumentValue("CurrentTransportState", state);
			action.setArgumentValue("CurrentTransportStatus", "OK");
			action.setArgumentValue("CurrentSpeed", speed);
			return true;
		case "GetPositionInfo":
			action.setArgumentValue("Track", uri.isEmpty() ? 0 : 1);
			action.setArgumentValue("TrackDuration", trackDuration());
			action.setArgumentValue("TrackMetaData", metadata);
			action.setArgumentValue("TrackURI", uri);
			action.setArgumentValue("RelTime", relTime);
			action.setArgumentValue("AbsTime", relTime);
			action.setArgumentValue("RelCount", Integer.MAX_VALUE);
			action.setArgumentValue("AbsCount", Integer.MAX_VALUE);
			return true;
		case "ListPresets":
			action.setArgumentValue("CurrentPresetNameList", "FactoryDefaults");
			return true;
		case "SelectPreset":
			if (!"FactoryDefaults".equals(action.getArgumentValue("PresetName")))
				return fail(action, 701, "Invalid Name");
			selectFactoryDefaults();
			return true;
		case "GetProtocolInfo":
			action.setArgumentValue("Source", "");
			action.setArgumentValue("Sink", SINK);
			return true;
		case "GetCurrentConnectionIDs":
			action.setArgumentValue("ConnectionIDs", "0");
			return true;
		case "GetCurrentConnectionInfo":
			if (!"0".equals(action.getArgumentValue("ConnectionID")))
				return fail(action, 706, "Invalid connection reference");
			String[][] connection = { { "RcsID", "0" }, { "AVTransportID", "0" }, { "ProtocolInfo", "" },
					{ "PeerConnectionManager", "" }, { "PeerConnectionID", "-1" }, { "Direction", "Input" }, { "Status", "OK" } };
			for (String[] value : connection)
				action.setArgumentValue(value[0], value[1]);
			return true;
		default:
			// RenderingControl: Get<X>/Set<X>, per Channel where the action has one
			String key = name.substring(3) + (action.getArgument("Channel") == null ? "" : action.getArgumentValue("Channel"));
			if (name.startsWith("Get")) {
				if (!rendering.containsKey(key))
					return fail(action, 402, "Invalid Args");
				action.setArgumentValue("Current" + name.substring(3), rendering.get(key));
				return true;
			}
			String desired = action.getArgumentValue("Desired" + name.substring(3));
			int max = name.equals("SetMute") ? 1 : 100;
			try {
				if (Integer.parseInt(desired) < 0 || Integer.parseInt(desired) > max)
					return fail(action, 601, "Argument Value Out of Range");
			} catch (NumberFormatException e) {
				return fail(action, 600, "Argument Value Invalid");
			}
			rendering.put(key, desired);
			return true;
		}
		// RenderingControl Set actions return before this point, so volume, mute and picture
		// changes raise no event, though a real renderer reports them through RenderingControl's
		// own LastChange; a Play that only changes the speed, or a Seek, raises none either.
		if (!transition.equals(state) || name.equals("SetAVTransportURI"))
			lastChange();
		return true;
	}

	public static void main(String[] args) throws Exception {
		System.out.println("media renderer stand-in: " + new MediaRendererStandIn().location);
	}
}
