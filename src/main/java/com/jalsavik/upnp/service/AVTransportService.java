/*
 * Declares the transport actions a client sends to one renderer instance: loading a media URI,
 * reading transport, position and media state, and driving playback. Each argument carries a
 * Required or Optional annotation naming its XML element, so the parameter order and the element
 * names together describe each action's request.
 */
package com.jalsavik.upnp.service;

import com.jalsavik.upnp.av.annotations.NotImpl;
import com.jalsavik.upnp.av.annotations.Optional;
import com.jalsavik.upnp.av.annotations.Required;
import com.jalsavik.upnp.service.model.AbstractResult;
import com.jalsavik.upnp.service.model.MediaInfo;
import com.jalsavik.upnp.service.model.PositionInfo;
import com.jalsavik.upnp.service.model.TransportInfo;

public interface AVTransportService
{
    
    /**
     * Values for the unit argument of seek. The mode decides how target is read, for example
     * SEEK_MODE_REL_TIME with a time target or SEEK_MODE_TRACK_NR with a track number. TAPE-INDEX
     * is written with a hyphen, unlike the others, so compare the exact string.
     */
    String SEEK_MODE_TRACK_NR = "TRACK_NR";
    String SEEK_MODE_ABS_TIME = "ABS_TIME";
    String SEEK_MODE_REL_TIME = "REL_TIME";
    String SEEK_MODE_ABS_COUNT = "ABS_COUNT";
    String SEEK_MODE_REL_COUNT = "REL_COUNT";
    String SEEK_MODE_CHANNEL_FREQ = "CHANNEL_FREQ";
    String SEEK_MODE_TAPE_INDEX = "TAPE-INDEX";
    String SEEK_MODE_FRAME = "FRAME";

    /**
     * CurrentURIMetaData is the only Optional argument in this interface; every other argument
     * here is Required.
     */
    AbstractResult setAVTransportURI(@Required(xmlElement="InstanceID") String instanceID, 
        @Required(xmlElement="CurrentURI") String currentURI, 
        @Optional(xmlElement="CurrentURIMetaData") String currentURIMetaData);
    
    TransportInfo getTransportInfo(@Required(xmlElement="InstanceID") String instanceID);

    PositionInfo getPositionInfo(@Required(xmlElement="InstanceID") String instanceID);
    
    void getTransportSettings();
    
    /**
     * stop, next and previous are the methods marked NotImpl.
     */
    @NotImpl
    AbstractResult stop(@Required(xmlElement="InstanceID") String instanceID);

    /**
     * Speed travels as a string, as its XML element does, not as a number.
     */
    AbstractResult play(@Required(xmlElement="InstanceID") String instanceID, @Required(xmlElement="Speed") String speed);
    
    AbstractResult pause(@Required(xmlElement="InstanceID") String instanceID);

    /**
     * unit takes one of the SEEK_MODE_ constants, and target must be a string in the form that
     * mode expects.
     */
    AbstractResult seek(@Required(xmlElement="InstanceID") String instanceID, 
        @Required(xmlElement="Unit") String unit, 
        @Required(xmlElement="Target") String target);
    
    @NotImpl
    AbstractResult next(@Required(xmlElement="InstanceID") String instanceID);
    
    @NotImpl
    AbstractResult previous(@Required(xmlElement="InstanceID") String instanceID);

    MediaInfo getMediaInfo(@Required(xmlElement="InstanceID") String instanceID);
    
    
}
