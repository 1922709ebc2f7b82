/*
 * Turns each content-directory, transport and connection-manager call into a UPnP control action
 * on the wrapped CyberGarage device. Each such method looks up the action by name, sets its input
 * arguments, posts it, and then copies either the output arguments or the failure status into a
 * fresh result object. Callers must check isSuccess on what comes back, since no exception reports
 * a failed request. The inherited device field must already be set, as
 * MediaServer.createMediaServer does, before any call. asynBrowse hands browse to one shared timer
 * thread, so asynchronous browses run one after another in the order they were scheduled.
 */
package com.jalsavik.upnp.av;

import com.jalsavik.upnp.service.ContentDirectoryService;
import com.jalsavik.upnp.service.model.AbstractResult;
import com.jalsavik.upnp.service.model.BrowseResult;
import com.jalsavik.upnp.service.model.ConnectionInfo;
import com.jalsavik.upnp.service.model.MediaInfo;
import com.jalsavik.upnp.service.model.PositionInfo;
import com.jalsavik.upnp.service.model.ProtocolInfo;
import com.jalsavik.upnp.service.model.SearchCriteria;
import com.jalsavik.upnp.service.model.SortCriteria;
import com.jalsavik.upnp.service.model.TransportInfo;

import java.util.Timer;
import java.util.TimerTask;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.UPnPStatus;

/**
 * implements upnp mediaserver device
 * @see com.jalsavik.upnp.av.MediaServer
 */
public class CommonMediaServer extends MediaServer {

	/**
	 * Passing true makes the timer's single worker thread a daemon, so pending browses do not keep
	 * the JVM alive. All scheduled tasks share that one thread, so a slow browse delays every
	 * browse queued after it.
	 */
	private Timer timer = new Timer(true);

	@Override
	public BrowseResult browse(final String ObjectID, final String browseFlag, final String filter, final int startingIndex,
			final int requestCount, final SortCriteria[] sortCriteria) {
		BrowseResult browseResult = new BrowseResult();
		// getAction returns null when the device's service description declares no Browse action.
		// The -1 set below marks that local case, apart from the status codes a device reports
		// after a posted request.
		final Action action = device.getAction("Browse");
		if (action == null) {
			browseResult.isSuccess = false;
			browseResult.errorCode = -1;
			return browseResult;
		}
		action.setArgumentValue("ObjectID",
				ObjectID);
		action.setArgumentValue("BrowseFlag",
				browseFlag);
		action.setArgumentValue("Filter",
				filter);
		// The int overload of setArgumentValue stores the number as the argument's text value, so
		// index 0 and count 10 go out as "0" and "10".
		action.setArgumentValue("StartingIndex",
				startingIndex);
		action.setArgumentValue("RequestedCount",
				requestCount);
		// A null array is sent as an empty SortCriteria string, which leaves the order to the
		// server. Otherwise SortCriteria.toString builds the single string from the array.
		if (sortCriteria == null) {
			action.setArgumentValue("SortCriteria",
					"");
		} else {
			String _sortCriteria = SortCriteria.toString(sortCriteria);
			action.setArgumentValue("SortCriteria",
					_sortCriteria);
		}
		// postControlAction sends the request and blocks until the device answers. The output
		// arguments below are read only on a true return.
		if (action.postControlAction()) {
			browseResult.isSuccess = true;
			// Result holds the server's DIDL-Lite XML as a plain string, and no parsing is done
			// here.
			browseResult.result = action
					.getArgumentValue("Result");
			browseResult.numberReturned = action
					.getArgumentIntegerValue("NumberReturned");
			browseResult.totalMatches = action
					.getArgumentIntegerValue("TotalMatches");
		} else {
			browseResult.isSuccess = false;
			// On failure the action's status carries the code and description taken from the
			// device's error response. browse copies both of them, while the other methods here
			// keep only the code.
			UPnPStatus upnpStatus = action.getStatus();
			browseResult.errorCode = upnpStatus.getCode();
			browseResult.errDesc = upnpStatus.getDescription();
		}
		return browseResult;
	}

	@Override
	public PositionInfo getPositionInfo(final String instanceID) {
		PositionInfo posInfo = new PositionInfo();
		Action action = device
				.getAction("GetPositionInfo");
		if (action == null) {
			posInfo.errorCode = -1;
			posInfo.isSuccess = false;
			return posInfo;
		}
		action.setArgumentValue(
				"InstanceID",
				instanceID);
		// Only Track, RelCount and AbsCount are parsed as integers. The time values stay as the
		// device's strings, for example a RelTime of "0:01:23".
		if (action.postControlAction()) {
			posInfo.isSuccess = true;
			posInfo.tractDuration = action
					.getArgumentValue("TrackDuration");
			posInfo.relTime = action
					.getArgumentValue("RelTime");
			posInfo.absTime = action
					.getArgumentValue("AbsTime");
			posInfo.track = action
					.getArgumentIntegerValue("Track");
			posInfo.tractURI = action
					.getArgumentValue("TrackURI");
			posInfo.tractMetaData = action
					.getArgumentValue("TrackMetaData");
			posInfo.relCount = action
					.getArgumentIntegerValue("RelCount");
			posInfo.absCount = action
					.getArgumentIntegerValue("AbsCount");
		} else {
			posInfo.isSuccess = false;
			posInfo.errorCode = action.getStatus().getCode();
		}

		return posInfo;
	}

	@Override
	public TransportInfo getTransportInfo(final String instanceID) {
		TransportInfo transportInfo = new TransportInfo();
		Action action = device
				.getAction("GetTransportInfo");
		if (action == null) {
			transportInfo.errorCode = -1;
			transportInfo.isSuccess = false;
			return transportInfo;
		}
		action.setArgumentValue(
				"InstanceID",
				instanceID);
		if (action.postControlAction()) {
			transportInfo.isSuccess = true;
			transportInfo.currentTransportState = action
					.getArgumentValue("CurrentTransportState");
			transportInfo.currentTransportStatus = action
					.getArgumentValue("CurrentTransportStatus");
			// CurrentSpeed is kept as text, such as "1" for normal speed, and is not converted to
			// a number.
			transportInfo.CurrentSpeed = action
					.getArgumentValue("CurrentSpeed");
		} else {
			transportInfo.isSuccess = false;
			transportInfo.errorCode = action.getStatus().getCode();
		}

		return transportInfo;
	}

	@Override
	public void getTransportSettings() {
	}

	@Override
	public AbstractResult next(String instanceID) {
		AbstractResult result = new AbstractResult();
		Action action = device.getAction("Next");
		if (action == null) {
			result.errorCode = -1;
			result.isSuccess = false;
			return result;
		}
		action.setArgumentValue("InstanceID",
				instanceID);
		// Next returns no output arguments, so success only sets the flag. The same pattern holds
		// for pause, previous, stop, seek and setAVTransportURI.
		if (action.postControlAction()) {
			result.isSuccess = true;
		} else {
			result.isSuccess = false;
			result.errorCode = action.getStatus().getCode();
		}

		return result;
	}

	@Override
	public AbstractResult pause(String instanceID) {
		AbstractResult result = new AbstractResult();
		Action action = device.getAction("Pause");
		if (action == null) {
			result.errorCode = -1;
			result.isSuccess = false;
			return result;
		}
		action.setArgumentValue("InstanceID",
				instanceID);
		if (action.postControlAction()) {
			result.isSuccess = true;
		} else {
			result.isSuccess = false;
			result.errorCode = action.getStatus().getCode();
		}

		return result;
	}

	@Override
	public AbstractResult play(String instanceID, String speed) {
		AbstractResult result = new AbstractResult();
		Action action = device.getAction("Play");
		if (action == null) {
			result.errorCode = -1;
			result.isSuccess = false;
			return result;
		}
		action.setArgumentValue("InstanceID",
				instanceID);
		// The speed string goes out unchecked; "1" asks for normal-speed playback.
		action.setArgumentValue("Speed", speed);
		if (action.postControlAction()) {
			result.isSuccess = true;
		} else {
			result.isSuccess = false;
			result.errorCode = action.getStatus().getCode();
		}

		return result;
	}

	@Override
	public AbstractResult previous(String instanceID) {
		AbstractResult result = new AbstractResult();
		Action action = device.getAction("Previous");
		if (action == null) {
			result.errorCode = -1;
			result.isSuccess = false;
			return result;
		}
		action.setArgumentValue(
				"InstanceID", instanceID);
		if (action.postControlAction()) {
			result.isSuccess = true;
		} else {
			result.isSuccess = false;
			result.errorCode = action.getStatus().getCode();
		}

		return result;
	}

	@Override
	public AbstractResult seek(String instanceID, String unit, String target) {
		AbstractResult result = new AbstractResult();
		Action action = device.getAction("Seek");
		if (action == null) {
			result.errorCode = -1;
			result.isSuccess = false;
			return result;
		}
		// Unit and target are forwarded as given and must agree with each other, for example
		// "REL_TIME" with "0:01:30". Only the device validates them.
		action.setArgumentValue("InstanceID", instanceID);
		action.setArgumentValue("Unit", unit);
		action.setArgumentValue("Target",
				target);
		if (action.postControlAction()) {
			result.isSuccess = true;
		} else {
			result.isSuccess = false;
			result.errorCode = action.getStatus().getCode();
		}
		return result;
	}

	@Override
	public AbstractResult setAVTransportURI(String instanceID,
			String currentURI, String currentURIMetaData) {
		AbstractResult result = new AbstractResult();
		Action action = device
				.getAction("SetAVTransportURI");
		if (action == null) {
			result.errorCode = -1;
			result.isSuccess = false;
			return result;
		}
		action.setArgumentValue(
				"InstanceID",
				instanceID);
		// The URI and its metadata string are both forwarded as they are, and an empty metadata
		// string is passed through unchanged.
		action.setArgumentValue(
				"CurrentURI",
				currentURI);
		action.setArgumentValue(
				"CurrentURIMetaData",
				currentURIMetaData);
		if (action.postControlAction()) {
			result.isSuccess = true;
		} else {
			result.isSuccess = false;
			result.errorCode = action.getStatus().getCode();
		}

		return result;
	}

	@Override
	public AbstractResult stop(String instanceID) {
		AbstractResult result = new AbstractResult();
		Action action = device.getAction("Stop");
		if (action == null) {
			result.errorCode = -1;
			result.isSuccess = false;
			return result;
		}
		action.setArgumentValue("InstanceID",
				instanceID);
		if (action.postControlAction()) {
			result.isSuccess = true;
		} else {
			result.isSuccess = false;
			result.errorCode = action.getStatus().getCode();
		}

		return result;
	}

	@Override
	public MediaInfo getMediaInfo(String instanceID) {
		MediaInfo mediaInfo = new MediaInfo();
		Action action = device.getAction("GetMediaInfo");
		if (action == null) {
			mediaInfo.errorCode = -1;
			mediaInfo.isSuccess = false;
			return mediaInfo;
		}
		action.setArgumentValue("InstanceID", instanceID);
		if (action.postControlAction()) {
			mediaInfo.isSuccess = true;
			mediaInfo.currentURI = action.getArgumentValue("CurrentURI");
			mediaInfo.currentURIMetaData = action.getArgumentValue("CurrentURIMetaData");
			mediaInfo.mediaDuration = action.getArgumentValue("MediaDuration");
			mediaInfo.nextURI = action.getArgumentValue("NextURI");
			mediaInfo.nextURIMetaData = action.getArgumentValue("NextURIMetaData");
			// nrTracks is kept as a string here, unlike the track number in getPositionInfo, which
			// is parsed to an int.
			mediaInfo.nrTracks = action.getArgumentValue("NrTracks");
			mediaInfo.playMedium = action.getArgumentValue("PlayMedium");
			mediaInfo.recordMedium = action.getArgumentValue("RecordMedium");
			mediaInfo.writeStatus = action.getArgumentValue("WriteStatus");
		} else {
			mediaInfo.isSuccess = false;
			mediaInfo.errorCode = action.getStatus().getCode();
		}

		return mediaInfo;
	}

	@Override
	public ProtocolInfo getProtocolInfo() {
		ProtocolInfo protocolInfo = new ProtocolInfo();
		Action action = device.getAction("GetProtocolInfo");
		if (action == null) {
			protocolInfo.errorCode = -1;
			protocolInfo.isSuccess = false;
			return protocolInfo;
		}
		// GetProtocolInfo takes no input arguments, so the action is posted directly after the
		// lookup.
		if (action.postControlAction()) {
			protocolInfo.isSuccess = true;
			protocolInfo.sink = action.getArgumentValue("Sink");
			protocolInfo.source = action.getArgumentValue("Source");
		} else {
			protocolInfo.isSuccess = false;
			protocolInfo.errorCode = action.getStatus().getCode();
		}
		return protocolInfo;
	}

	@Override
	public AbstractResult getCurrentConnectionIDs() {
		AbstractResult result = new AbstractResult();
		Action action = device.getAction("GetCurrentConnectionIDs");
		if (action == null) {
			result.errorCode = -1;
			result.isSuccess = false;
			return result;
		}
		if (action.postControlAction()) {
			result.isSuccess = true;
			// The ConnectionIDs output is stored raw in value, as the device's comma-separated
			// list, without splitting.
			result.value = action.getArgumentValue("ConnectionIDs");
		} else {
			result.isSuccess = false;
			result.errorCode = action.getStatus().getCode();
		}

		return result;
	}

	@Override
	public ConnectionInfo getCurrentConnectionInfo(String connectionID) {
		ConnectionInfo connInfo = new ConnectionInfo();
		Action action = device.getAction("GetCurrentConnectionInfo");
		if (action == null) {
			connInfo.errorCode = -1;
			connInfo.isSuccess = false;
			return connInfo;
		}

		// The connection ID is typically one entry taken from the list returned by
		// getCurrentConnectionIDs.
		action.setArgumentValue("ConnectionID", connectionID);
		if (action.postControlAction()) {
			connInfo.isSuccess = true;
			connInfo.avTransportID = action.getArgumentValue("AVTransportID");
			connInfo.direction = action.getArgumentValue("Direction");
			connInfo.peerConnectionID = action.getArgumentValue("PeerConnectionID");
			connInfo.peerConnectionManager = action.getArgumentValue("PeerConnectionManager");
			connInfo.protocolInfo = action.getArgumentValue("ProtocolInfo");
			connInfo.resID = action.getArgumentValue("RcsID");
			connInfo.status = action.getArgumentValue("Status");
		} else {
			connInfo.isSuccess = false;
			connInfo.errorCode = action.getStatus().getCode();
		}
		return connInfo;
	}

	@Override
	public void asynBrowse(final String ObjectID, final String browseFlag, final String filter, final int startingIndex,
			final int requestCount, final SortCriteria[] sortCriteria, final ContentDirectoryService.Callback callback) {
		// A delay of 0 queues the task to run as soon as the timer thread is free, and asynBrowse
		// returns at once. The callback then runs on the timer thread, not on the caller's thread.
		// With a null callback the result is simply dropped.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				BrowseResult result = browse(ObjectID, browseFlag, filter, startingIndex, requestCount, sortCriteria);
				if (result.isSuccess) {
					if (callback != null) {
						callback.onSuccess(result);
					}
				} else {
					if (callback != null) {
						// Only the error code reaches onFailure. A failure produced by browse
						// carries errDesc as well, but it is not passed on here.
						callback.onFailure(result.errorCode);
					}
				}
			}
		}, 0);
	}

	@Override
	public BrowseResult search(String containerID, SearchCriteria searchCriteria, String filter,
			int startingIndex, int requestedCount, SortCriteria[] sortCriteria) {
		BrowseResult result = new BrowseResult();
		Action searchAction = device.getAction("Search");
		if(searchAction == null){
			result.errorCode = -1;
			return result;
		}
		searchAction.setArgumentValue("ContainerID", containerID);
		// searchCriteria must be non-null, because its toString is called directly. Sort criteria
		// are handled the same way as in browse.
		searchAction.setArgumentValue("SearchCriteria", searchCriteria.toString());
		searchAction.setArgumentValue("Filter", filter);
		searchAction.setArgumentValue("StartingIndex", startingIndex);
		searchAction.setArgumentValue("RequestedCount", requestedCount);
		if(sortCriteria == null){
			searchAction.setArgumentValue("SortCriteria", "");
		}else{
			searchAction.setArgumentValue("SortCriteria", SortCriteria.toString(sortCriteria));
		}
		
		if(searchAction.postControlAction()){
			result.isSuccess = true;
			result.result =searchAction.getArgumentValue("Result");
			result.numberReturned = searchAction.getArgumentIntegerValue("NumberReturned");
			result.totalMatches = searchAction.getArgumentIntegerValue("TotalMatches");
			// Unlike browse, search also reads the UpdateID output argument.
			result.updateID = searchAction.getArgumentIntegerValue("UpdateID");
		}else{
			result.isSuccess = false;
			result.errorCode = searchAction.getStatus().getCode();
		}
		
		return result;
	}
}
