/*
 * Drives a networked UPnP media renderer by posting control actions on the inherited device and
 * copying the reply into result objects. Each action wrapper follows the same path: look the
 * action up by name, fill its input arguments, post it, and then either read the output arguments
 * or record an error code. The overrides at the end map the generic renderer calls onto these
 * wrappers, always with instance "0" and, for audio, the "Master" channel. play() reads the
 * inherited currentItem when it logs a success, so setNowPlaying is expected to come before it.
 */
package com.jalsavik.upnp.av;

import com.jalsavik.upnp.service.model.AbstractResult;
import com.jalsavik.upnp.service.model.ConnectionInfo;
import com.jalsavik.upnp.service.model.MediaInfo;
import com.jalsavik.upnp.service.model.MediaTime;
import com.jalsavik.upnp.service.model.PositionInfo;
import com.jalsavik.upnp.service.model.ProtocolInfo;
import com.jalsavik.upnp.service.model.TransportInfo;
import com.jalsavik.upnp.xml.Item;

import org.apache.log4j.Logger;
import org.cybergarage.upnp.Action;

public class CommonMediaRenderer extends MediaRenderer{
	
	
	private Logger logger = Logger.getLogger(CommonMediaRenderer.class);
	/**
	 * Instance id passed by every no-argument override below. "0" is the default instance in UPnP
	 * AV.
	 */
	protected static final String INSTACE_ID = "0";

	/**
	 * Reports no format as supported, whatever string is passed.
	 */
	@Override
    public boolean isFormatSupport(String format){
		return false;
	}	

	/**
	 * Reads the playback position of one transport instance. Times stay as strings, while Track,
	 * RelCount and AbsCount come back already parsed as integers.
	 */
	public PositionInfo getPositionInfo(String instanceID){
	    PositionInfo posInfo = new PositionInfo();
	    Action action = device.getAction("GetPositionInfo");
		// getAction returns null when the device does not declare this action. The code -1 marks
		// that case apart from status codes returned by the device.
		if(action == null){
		    posInfo.errorCode = -1;
		    posInfo.isSuccess=false;
		    return posInfo;
		}
		action.setArgumentValue("InstanceID", instanceID);	
	    // postControlAction sends the request and waits for the reply. Only when it returns true
	    // are the output arguments read back from the same Action object.
	    if(action.postControlAction()){
	    	posInfo.isSuccess = true;
	        posInfo.tractDuration = action.getArgumentValue("TrackDuration");
	        posInfo.relTime = action.getArgumentValue("RelTime");
	        posInfo.absTime = action.getArgumentValue("AbsTime");
	        posInfo.track = action.getArgumentIntegerValue("Track");
	        posInfo.tractURI = action.getArgumentValue("TrackURI");
	        posInfo.tractMetaData = action.getArgumentValue("TrackMetaData");
	        posInfo.relCount = action.getArgumentIntegerValue("RelCount");
	        posInfo.absCount = action.getArgumentIntegerValue("AbsCount");
	    }else{
	    	posInfo.isSuccess = false;
	    	// After a failed post, the action status carries the error code from the device's
	    	// reply.
	    	posInfo.errorCode = action.getStatus().getCode();
	    }
	    return posInfo;
	}
	
	/**
	 * Same lookup, post and copy pattern as getPositionInfo, filling state, status and speed as
	 * strings.
	 */
	public TransportInfo getTransportInfo(String instanceID){
	    TransportInfo transportInfo = new TransportInfo();
	    Action action = device.getAction("GetTransportInfo");
		if(action == null){
		    transportInfo.errorCode = -1;
		    transportInfo.isSuccess=false;
		    return transportInfo;
		}
		action.setArgumentValue("InstanceID", instanceID);	
	    if(action.postControlAction()){
	    	transportInfo.isSuccess = true;
	    	transportInfo.currentTransportState = action.getArgumentValue("CurrentTransportState");
	    	transportInfo.currentTransportStatus = action.getArgumentValue("CurrentTransportStatus");
	    	transportInfo.CurrentSpeed =action.getArgumentValue("CurrentSpeed");
	    }else{
	    	transportInfo.isSuccess = false;
	    	transportInfo.errorCode = action.getStatus().getCode();
	    }
	    return transportInfo;		
		
	}
	
	/**
	 * Has an empty body: it sends no request and returns nothing.
	 */
	public void getTransportSettings(){
		
	}
	
	/**
	 * Transport commands like this one return only success or an error code, and leave value
	 * unset.
	 */
	public AbstractResult next(String instanceID){
		AbstractResult result = new AbstractResult();
		Action action = device.getAction("Next");
		if(action == null){
			result.errorCode = -1;
			result.isSuccess = false;
			return result;
		}
		action.setArgumentValue("InstanceID", instanceID);

		if(action.postControlAction()){
			result.isSuccess = true;
		}else{
			result.isSuccess = false;
			result.errorCode = action.getStatus().getCode(); 
		}
		return result;		
	}	

	public AbstractResult pause(String instanceID){
		AbstractResult result = new AbstractResult();
		Action action = device.getAction("Pause");
		if(action == null){
			result.errorCode = -1;
			result.isSuccess = false;
			return result;
		}
		action.setArgumentValue("InstanceID", instanceID);

		if(action.postControlAction()){
			result.isSuccess = true;
		}else{
			result.isSuccess = false;
			result.errorCode = action.getStatus().getCode(); 
		}
		return result;		
	}	

	/**
	 * speed is sent unchanged. The play() override below passes "1".
	 */
	public AbstractResult play(String instanceID, String speed){
		AbstractResult result = new AbstractResult();
		Action action = device.getAction("Play");
		if(action == null){
			result.errorCode = -1;
			result.isSuccess = false;
			return result;
		}
		action.setArgumentValue("InstanceID", instanceID);
		action.setArgumentValue("Speed", speed);

		if(action.postControlAction()){
			result.isSuccess = true;
		}else{
			result.isSuccess = false;
			result.errorCode = action.getStatus().getCode(); 
		}
		return result;		
	}
	
	public AbstractResult previous(String instanceID){
		AbstractResult result = new AbstractResult();
		Action action = device.getAction("Previous");
		if(action == null){
			result.errorCode = -1;
			result.isSuccess = false;
			return result;
		}
		action.setArgumentValue("InstanceID", instanceID);

		if(action.postControlAction()){
			result.isSuccess = true;
		}else{
			result.isSuccess = false;
			result.errorCode = action.getStatus().getCode(); 
		}
		return result;		
	}		
	
	/**
	 * unit tells the device how to read target. seekTo below uses "REL_TIME" with a formatted
	 * time.
	 */
	public AbstractResult seek(String instanceID, String unit, String target){
		AbstractResult result = new AbstractResult();
		Action action = device.getAction("Seek");
		if(action == null){
			result.errorCode = -1;
			result.isSuccess = false;
			return result;
		}
		action.setArgumentValue("InstanceID", instanceID);				
		action.setArgumentValue("Unit", unit);		
	    action.setArgumentValue("Target", target);		
		if(action.postControlAction()){
			result.isSuccess = true;
		}else{
			result.isSuccess = false;
			result.errorCode = action.getStatus().getCode(); 
		}
		return result;
	}
	
	/**
	 * Hands the device the URI to play, plus its metadata. The override setNowPlaying passes an
	 * empty string when the item has no metadata.
	 */
	public AbstractResult setAVTransportURI(String instanceID, String currentURI, String currentURIMetaData){
		AbstractResult result = new AbstractResult();
		Action action = device.getAction("SetAVTransportURI");
		if(action == null){
			result.errorCode = -1;
			result.isSuccess = false;
			return result;
		}
		action.setArgumentValue("InstanceID", instanceID);		
		action.setArgumentValue("CurrentURI", currentURI);		
		action.setArgumentValue("CurrentURIMetaData", currentURIMetaData);		
		if(action.postControlAction()){
			result.isSuccess = true;
		}else{
			result.isSuccess = false;
			result.errorCode = action.getStatus().getCode(); 
		}
		return result;
	}
	
	public AbstractResult stop(String instanceID){
		AbstractResult result = new AbstractResult();
		Action action = device.getAction("Stop");
		if(action == null){
			result.errorCode = -1;
			result.isSuccess = false;
			return result;
		}
		action.setArgumentValue("InstanceID", instanceID);
		if(action.postControlAction()){
			result.isSuccess = true;
		}else{
			result.isSuccess = false;
			result.errorCode = action.getStatus().getCode(); 
		}
		return result;		
	}	
	
	/**
	 * Every output, including NrTracks, is kept as the raw string the device sent, with no
	 * parsing.
	 */
	public MediaInfo getMediaInfo(String instanceID){
	    MediaInfo mediaInfo = new MediaInfo();
	    Action action = device.getAction("GetMediaInfo");
		if(action == null){
		    mediaInfo.errorCode = -1;
		    mediaInfo.isSuccess=false;
		    return mediaInfo;
		}
		action.setArgumentValue("InstanceID", instanceID);
	    if(action.postControlAction()){
	    	mediaInfo.isSuccess = true;
	    	mediaInfo.currentURI = action.getArgumentValue("CurrentURI");
	    	mediaInfo.currentURIMetaData = action.getArgumentValue("CurrentURIMetaData");
	    	mediaInfo.mediaDuration = action.getArgumentValue("MediaDuration");
	    	mediaInfo.nextURI = action.getArgumentValue("NextURI");
	    	mediaInfo.nextURIMetaData = action.getArgumentValue("NextURIMetaData");
	    	mediaInfo.nrTracks = action.getArgumentValue("NrTracks");
	    	mediaInfo.playMedium = action.getArgumentValue("PlayMedium");
	    	mediaInfo.recordMedium = action.getArgumentValue("RecordMedium");
	    	mediaInfo.writeStatus = action.getArgumentValue("WriteStatus");
	    }else{
	    	mediaInfo.isSuccess = false;
	    	mediaInfo.errorCode = action.getStatus().getCode();
	    }
	    return mediaInfo;
	}
	
	/**
	 * Sends no InstanceID, since this action takes no input. Sink and Source come back as raw
	 * strings.
	 */
	public ProtocolInfo getProtocolInfo(){
	    ProtocolInfo protocolInfo = new ProtocolInfo();
	    Action action = device.getAction("GetProtocolInfo");
		if(action == null){
		    protocolInfo.errorCode = -1;
		    protocolInfo.isSuccess = false;
		    return protocolInfo;
		}
	    if(action.postControlAction()){
	    	protocolInfo.isSuccess = true;
	        protocolInfo.sink = action.getArgumentValue("Sink");
	        protocolInfo.source = action.getArgumentValue("Source");
	    }else{
	    	protocolInfo.isSuccess = false;
	    	protocolInfo.errorCode = action.getStatus().getCode();
	    }
	    return protocolInfo;
	}
	
	
	/**
	 * Also takes no input. The raw ConnectionIDs string is placed in value, unparsed.
	 */
	public AbstractResult getCurrentConnectionIDs(){
		AbstractResult result = new AbstractResult();
		Action action = device.getAction("GetCurrentConnectionIDs");
		if(action == null){
			result.errorCode = -1;
			result.isSuccess = false;
			return result;
		}	
		if(action.postControlAction()){
			result.isSuccess = true;
			result.value = action.getArgumentValue("ConnectionIDs");
		}else{
			result.isSuccess = false;
			result.errorCode =action.getStatus().getCode(); 
		}
		return result;
	}
	
	/**
	 * Keyed by a connection id rather than an instance id, for example one taken from
	 * getCurrentConnectionIDs.
	 */
	public ConnectionInfo getCurrentConnectionInfo(String connectionID){
	    ConnectionInfo connInfo = new ConnectionInfo();
	    Action action = device.getAction("GetCurrentConnectionInfo");
		if(action == null){
		    connInfo.errorCode = -1;
		    connInfo.isSuccess = false;
		    return connInfo;
		}
		action.setArgumentValue("ConnectionID", connectionID);
	    if(action.postControlAction()){
	    	connInfo.isSuccess = true;
	        connInfo.avTransportID = action.getArgumentValue("AVTransportID");
	        connInfo.direction = action.getArgumentValue("Direction");
	        connInfo.peerConnectionID = action.getArgumentValue("PeerConnectionID");
	        connInfo.peerConnectionManager = action.getArgumentValue("PeerConnectionManager");
	        connInfo.protocolInfo = action.getArgumentValue("ProtocolInfo");
	        // The output argument named "RcsID" is stored in the resID field.
	        connInfo.resID = action.getArgumentValue("RcsID");
	        connInfo.status = action.getArgumentValue("Status");
	    }else{
	    	connInfo.isSuccess = false;
	    	connInfo.errorCode = action.getStatus().getCode();
	    }
	    return connInfo;
	}
	
	
	/**
	 * The device's preset name list goes into value as a single raw string.
	 */
	public AbstractResult listPresets(String instanceID){
		AbstractResult result = new AbstractResult();
		Action action = device.getAction("ListPresets");
		if(action == null){
			result.errorCode = -1;
			result.isSuccess = false;
			return result;
		}	
		action.setArgumentValue("InstanceID", instanceID);
		if(action.postControlAction()){
			result.isSuccess = true;
			result.value = action.getArgumentValue("CurrentPresetNameList");
		}else{
			result.isSuccess = false;
			result.errorCode =action.getStatus().getCode(); 
		}
		return result;	
	}
	
	public AbstractResult selectPreset(String instanceID, String presetName){
		AbstractResult result = new AbstractResult();
		Action action = device.getAction("SelectPreset");
		if(action == null){
			result.errorCode = -1;
			result.isSuccess = false;
			return result;
		}	
		action.setArgumentValue("InstanceID", instanceID);
		action.setArgumentValue("PresetName", presetName);
		if(action.postControlAction()){
			result.isSuccess = true;
		}else{
			result.isSuccess = false;
			result.errorCode =action.getStatus().getCode(); 
		}
		return result;	
	}
	
	/**
	 * This getter and the ones after it put the device's current setting into value as a string.
	 * Callers parse it themselves, as getVolume() does.
	 */
	public AbstractResult getBrightness(String instanceID){
		AbstractResult result = new AbstractResult();
		Action action = device.getAction("GetBrightness");
		if(action == null){
			result.errorCode = -1;
			result.isSuccess = false;
			return result;
		}	
		action.setArgumentValue("InstanceID", instanceID);
		if(action.postControlAction()){
			result.isSuccess = true;
			result.value = action.getArgumentValue("CurrentBrightness");
		}else{
			result.isSuccess = false;
			result.errorCode =action.getStatus().getCode(); 
		}
		return result;	
	}	
	
	
	public AbstractResult getContrast(String instanceID){
		AbstractResult result = new AbstractResult();
		Action action = device.getAction("GetContrast");
		if(action == null){
			result.errorCode = -1;
			result.isSuccess = false;
			return result;
		}	
		action.setArgumentValue("InstanceID", instanceID);
		if(action.postControlAction()){
			result.isSuccess = true;
			result.value = action.getArgumentValue("CurrentContrast");
		}else{
			result.isSuccess = false;
			result.errorCode =action.getStatus().getCode(); 
		}
		return result;	
	}
	
	
	/**
	 * channel picks which audio channel to query. The overrides always pass "Master".
	 */
	public AbstractResult getMute(String instanceID, String channel){
		AbstractResult result = new AbstractResult();
		Action action = device.getAction("GetMute");
		if(action == null){
			result.errorCode = -1;
			result.isSuccess = false;
			return result;
		}	
		action.setArgumentValue("InstanceID", instanceID);
		action.setArgumentValue("Channel", channel);
		if(action.postControlAction()){
			result.isSuccess = true;
			result.value = action.getArgumentValue("CurrentMute");
		}else{
			result.isSuccess = false;
			result.errorCode =action.getStatus().getCode(); 
		}
		return result;	
	}	
	
	public AbstractResult getSharpness(String instanceID){
		AbstractResult result = new AbstractResult();
		Action action = device.getAction("GetSharpness");
		if(action == null){
			result.errorCode = -1;
			result.isSuccess = false;
			return result;
		}	
		action.setArgumentValue("InstanceID", instanceID);
		if(action.postControlAction()){
			result.isSuccess = true;
			result.value = action.getArgumentValue("CurrentSharpness");
		}else{
			result.isSuccess = false;
			result.errorCode =action.getStatus().getCode(); 
		}
		return result;	
	}	
	
	
	public AbstractResult getVolume(String instanceID, String channel){
		AbstractResult result = new AbstractResult();
		Action action = device.getAction("GetVolume");
		if(action == null){
			result.errorCode = -1;
			result.isSuccess = false;
			return result;
		}	
		action.setArgumentValue("InstanceID", instanceID);
		action.setArgumentValue("Channel", channel);
		if(action.postControlAction()){
			result.isSuccess = true;
			result.value = action.getArgumentValue("CurrentVolume");
		}else{
			result.isSuccess = false;
			result.errorCode =action.getStatus().getCode(); 
		}
		return result;		
	}

	
	/**
	 * Unlike the getters, the setters take an int and pass it straight to the action, with no
	 * range check here.
	 */
	public AbstractResult setBrightness(String instanceID, int desiredBrightness){
		AbstractResult result = new AbstractResult();
		Action action = device.getAction("SetBrightness");
		if(action == null){
			result.errorCode = -1;
			result.isSuccess = false;
			return result;
		}	
		action.setArgumentValue("InstanceID", instanceID);
		action.setArgumentValue("DesiredBrightness", desiredBrightness);
		
		if(action.postControlAction()){
			result.isSuccess = true;
		}else{
			result.isSuccess = false;
			result.errorCode =action.getStatus().getCode(); 
		}
		return result;		
		
	}	
	
	public AbstractResult setContrast(String instanceID, int desiredContrast){
		AbstractResult result = new AbstractResult();
		Action action = device.getAction("SetContrast");
		if(action == null){
			result.errorCode = -1;
			result.isSuccess = false;
			return result;
		}	
		action.setArgumentValue("InstanceID", instanceID);
		action.setArgumentValue("DesiredContrast", desiredContrast);
		
		if(action.postControlAction()){
			result.isSuccess = true;
		}else{
			result.isSuccess = false;
			result.errorCode =action.getStatus().getCode(); 
		}
		return result;			
	}	
		
	public AbstractResult setMute(String instanceID, String channel, boolean desiredMute){
		AbstractResult result = new AbstractResult();
		Action action = device.getAction("SetMute");
		if(action == null){
			result.errorCode = -1;
			result.isSuccess = false;
			return result;
		}	
		action.setArgumentValue("InstanceID", instanceID);
		action.setArgumentValue("Channel", channel);
		// The boolean is sent as 1 or 0. toogleMute compares against "1" when it reads the state
		// back.
		action.setArgumentValue("DesiredMute", desiredMute?1:0);
		
		if(action.postControlAction()){
			result.isSuccess = true;
		}else{
			result.isSuccess = false;
			result.errorCode =action.getStatus().getCode(); 
		}
		return result;			
			
	}	
			
	public AbstractResult setSharpness(String instanceID, int desiredSharpness){
		AbstractResult result = new AbstractResult();
		Action action = device.getAction("SetSharpness");
		if(action == null){
			result.errorCode = -1;
			result.isSuccess = false;
			return result;
		}	
		action.setArgumentValue("InstanceID", instanceID);
		action.setArgumentValue("DesiredSharpness", desiredSharpness);
		
		if(action.postControlAction()){
			result.isSuccess = true;
		}else{
			result.isSuccess = false;
			result.errorCode =action.getStatus().getCode(); 
		}
		return result;		
	}	
			
	public AbstractResult setVolume(String instanceID, String channel, int desiredVolume){
		AbstractResult result = new AbstractResult();
		Action action = device.getAction("SetVolume");
		if(action == null){
			result.errorCode = -1;
			result.isSuccess = false;
			return result;
		}	
		action.setArgumentValue("InstanceID", instanceID);
		action.setArgumentValue("Channel", channel);
		action.setArgumentValue("DesiredVolume", desiredVolume);
		
		if(action.postControlAction()){
			result.isSuccess = true;
		}else{
			result.isSuccess = false;
			result.errorCode =action.getStatus().getCode(); 
		}
		return result;			
	}

	
	/**
	 * Plays the current item at speed "1" on the default instance. The outcome is only logged, so
	 * callers get nothing back.
	 */
	@Override
	public void play(){
		AbstractResult result = this.play(INSTACE_ID,"1");
			if(result==null){
				logger.debug("play result is null");
		}else{
			if(result.isSuccess){
				// Dereferences currentItem and its first resource, so this succeeds only after
				// setNowPlaying has stored an item.
				logger.debug("play success: url "+currentItem.getFirstRes().resUrl);
				
				
			}else{
				logger.debug("play Fail: "+result.errDesc);
			}
		}
	}
	
	/**
	 * Fire-and-forget: the result is dropped, so a failure cannot be seen from here.
	 */
	@Override
	public void stop(){
			this.stop(INSTACE_ID);
	}
	
	@Override
	public void pause(){
			this.pause(INSTACE_ID);
	}
	 
	/**
	 * No-op, like home(): nothing is sent to the device.
	 */
	@Override
	public void back() {
	}

	@Override
	public void home() {
		
	}

	/**
	 * Seeks relative to the start of the current track. The target is whatever
	 * MediaTime.toString() produces.
	 */
	@Override
	public void seekTo(MediaTime time) {
	    this.seek(INSTACE_ID, "REL_TIME", time.toString());
	}

	/**
	 * Turns the device's volume string into an int, with 0 as the fallback. For example, "35"
	 * gives 35. A failed request, or a value that Integer.parseInt rejects (including null), gives
	 * 0.
	 */
	@Override
	public int getVolume() {
	    AbstractResult result = this.getVolume(INSTACE_ID, "Master");
	    if(result.isSuccess){
	    	String strVal = result.value;
	    	int val=0;
	    	try{
	    		 val = Integer.parseInt(strVal);	
	    		 return val;
	    	}catch (NumberFormatException e){
	    		return 0;
	    	}	    	
	    }else{
	    	return 0;
	    }
		
	}

	/**
	 * Reads the current volume, adds the offset and sends the sum back in two separate requests.
	 * For example, 40 plus -5 sends 35. If the read fails, getVolume() gives 0, so an offset of 5
	 * sets the volume to 5.
	 */
	@Override
	public void setVolumeOffset(int vol) {
	    int currentVal=getVolume();
	    currentVal = currentVal+vol;
	    this.setVolume(INSTACE_ID, "Master", currentVal);
	}

	/**
	 * Returns the inherited rendererState as it is held. Nothing here asks the device for its
	 * state.
	 */
	@Override
	public int getMediaRendererState() {
		return rendererState;
	}

	/**
	 * Stores the item through the superclass first, so later calls such as play() can read
	 * currentItem. It then loads the item's first resource URL on the device's default instance.
	 */
	@Override
    public void setNowPlaying(Item currentItem){
        super.setNowPlaying(currentItem);
        String metadata = currentItem.getMetadata();
        // A null metadata value is replaced by an empty string before it is sent as
        // CurrentURIMetaData.
        if(metadata==null) metadata="";

        AbstractResult result = this.setAVTransportURI(INSTACE_ID, currentItem.getFirstRes().resUrl, metadata);
            if(result==null){
                logger.debug("setAVTransportURI result is null");
        }else{
            if(result.isSuccess){
                String url =currentItem.getFirstRes().resUrl;
                logger.debug("setAVTransportURI success: url "+url);
                
                              
            }else{
                logger.debug("setAVTransportURI Fail: "+result.errDesc);
            }
        }	
	}

	/**
	 * The result is dropped, so a rejected value is not reported.
	 */
	@Override
	public void setVolume(int newVol) {
		 this.setVolume(INSTACE_ID, "Master", newVol);
	}

/**
 * Reads the Master mute state, then sends the opposite. When the read fails, nothing is sent.
 */
@Override
	public void toogleMute() {
		AbstractResult muteInfo = this.getMute(INSTACE_ID, "Master");
		
		if(muteInfo.isSuccess){						
			boolean desiredMute=false;
			// invert the current mute state
			if(muteInfo.value.equals("1")){ 
				// "1" means currently muted, so this unmutes. Any other value, such as "0", makes
				// the next line mute.
				desiredMute = false;
			}else{
				desiredMute = true;
			}
			 this.setMute(INSTACE_ID, "Master", desiredMute);
		}
	}

}
