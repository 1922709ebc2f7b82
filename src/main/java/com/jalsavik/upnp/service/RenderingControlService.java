/*
 * Declares rendering-control actions for one instance: listing and selecting presets, reading and
 * setting brightness, contrast and sharpness, and reading and setting mute and volume per channel.
 * Every argument is Required, and every method returns AbstractResult.
 */
package com.jalsavik.upnp.service;

import com.jalsavik.upnp.av.annotations.Required;
import com.jalsavik.upnp.service.model.AbstractResult;

public interface RenderingControlService
{
    /**
     * Channel values accepted by getMute, setMute, getVolume and setVolume. CHANNEL_MASTER
     * addresses the whole output, and the others address individual speaker positions by
     * abbreviation.
     */
    String CHANNEL_MASTER = "Master";
    String CHANNEL_LEFT_FRONT = "LF";
    String CHANNEL_RIGHT_FRONT = "RF";
    String CHANNEL_CENTER_FRONT = "CF";
    String CHANNEL_LEFT_SURROUND = "LS";
    String CHANNEL_RIGHT_SURROUND = "RS";
    String CHANNEL_LEFT_OF_CENTER = "LFC";
    String CHANNEL_RIGHT_OF_CENTER = "RFC";
    String CHANNEL_SURROUND = "SD";
    String CHANNEL_SIDE_LEFT = "SL";
    String CHANNEL_SIDE_RIGHT = "SR";
    String CHANNEL_TOP = "T";
    String CHANNEL_BOTTOM = "B";
    String CHANNEL_LOW_FREQUENCY_ENHANCEMENT = "LFE";

    /**
     * Presets are listed per instance and then chosen by name through the PresetName element of
     * selectPreset.
     */
    AbstractResult listPresets(@Required(xmlElement = "InstanceID") String instanceID);

    AbstractResult selectPreset(@Required(xmlElement = "InstanceID") String instanceID, @Required(xmlElement = "PresetName") String presetName);

    AbstractResult getBrightness(@Required(xmlElement = "InstanceID") String instanceID);

    /**
     * The brightness, contrast and sharpness setters each take the desired level as a plain int.
     */
    AbstractResult setBrightness(@Required(xmlElement = "InstanceID") String instanceID, @Required(xmlElement = "DesiredBrightness") int desiredBrightness);

    AbstractResult getContrast(@Required(xmlElement = "InstanceID") String instanceID);

    AbstractResult setContrast(@Required(xmlElement = "InstanceID") String instanceID, @Required(xmlElement = "DesiredContrast") int desiredContrast);

    AbstractResult getSharpness(@Required(xmlElement = "InstanceID") String instanceID);

    AbstractResult setSharpness(@Required(xmlElement = "InstanceID") String instanceID, @Required(xmlElement = "DesiredSharpness") int desiredSharpness);

    AbstractResult getMute(@Required(xmlElement = "InstanceID") String instanceID, @Required(xmlElement = "Channel") String channel);

    /**
     * Mute is set per channel with a boolean, so a client can mute one channel or the master
     * separately.
     */
    AbstractResult setMute(@Required(xmlElement = "InstanceID") String instanceID, @Required(xmlElement = "Channel") String channel, @Required(xmlElement = "DesiredMute") boolean desiredMute);

    AbstractResult getVolume(@Required(xmlElement = "InstanceID") String instanceID, @Required(xmlElement = "Channel") String channel);

    /**
     * Volume is set per channel, for example setVolume(id, CHANNEL_MASTER, 30) for the whole
     * output or CHANNEL_LEFT_FRONT for one speaker.
     */
    AbstractResult setVolume(@Required(xmlElement = "InstanceID") String instanceID, @Required(xmlElement = "Channel") String channel, @Required(xmlElement = "DesiredVolume") int desiredVolume);
}
