/*
 * Abstract base for a controlled UPnP media renderer. Subclasses supply the transport, volume and
 * mute operations. The base keeps the device, a state value and a local playlist with a current
 * item, which the next and previous helpers step through cyclically. Instances come from
 * createMediaRenderer, which sets the device that toString and getDevice rely on.
 */
package com.jalsavik.upnp.av;

import com.jalsavik.upnp.service.AVTransportService;
import com.jalsavik.upnp.service.ConnectionManagerService;
import com.jalsavik.upnp.service.RenderingControlService;
import com.jalsavik.upnp.service.model.MediaTime;
import com.jalsavik.upnp.xml.Item;

import java.util.ArrayList;
import java.util.List;

import org.cybergarage.upnp.Device;

/**
 * abstract class for supports upnp device MediaRenderer.
 * @see com.jalsavik.upnp.service.AVTransportService
 * @see com.jalsavik.upnp.service.RenderingControlService
 * @see com.jalsavik.upnp.service.ConnectionManagerService
 */
public abstract class MediaRenderer implements AVTransportService, ConnectionManagerService, RenderingControlService {

	protected Device device;
	public final static int RENDERER_STATE_PLAYING = 0;
	public final static int RENDERER_STATE_STOPPED = 1;
	public final static int RENDERER_STATE_PAUSED = 2;
	
	/**
	 * The starting value of -1 lies outside the three state constants and means no state has been
	 * recorded yet.
	 */
	protected int rendererState = -1;
	protected List<Item> playList = new ArrayList<Item>();
	protected Item currentItem;
	
	public abstract void back();
	
	public abstract void home();
	
	public abstract void play();
	
	public abstract void stop();
	
	public abstract void pause();

	public abstract void seekTo(MediaTime mediaTime);
	
	public abstract int getVolume();
	
	public abstract void setVolumeOffset(int offset);
	
	public abstract void setVolume(int vol);
	
	public abstract boolean isFormatSupport(String mime);
	
	public abstract void toogleMute();
	
	public abstract int getMediaRendererState();
	
	/**
	 * factory method for the different types of media rendering.
	 * @param device the upnp MediaRenderer device
	 * @param reserve type of renderer; only null is supported
	 * @return the instance of the real upnp MediaRenderer, or null for a non-null type
	 */
	public static MediaRenderer createMediaRenderer(Device device, String reserve) {
		MediaRenderer mediaRenderer = null;
		// Only a null reserve value yields a renderer. Any other value returns null, and the
		// caller must handle that.
		if(reserve == null){
			mediaRenderer = new CommonMediaRenderer();
			mediaRenderer.device = device;
		}
		return mediaRenderer;
	}
	
	public void addToPlaylist(Item item){
		playList.add(item);
	}
	
	public void setNowPlaying(Item item){
		currentItem = item;
	}
	
	public Item getNowPlaying(){
		return currentItem;
	}
	
	public Item getNextItemFromPlayList(){
		int sizeOf = playList.size();
		if(sizeOf == 0){
			return null;
		}
		// indexOf returns -1 when currentItem is null or not in the list, so pos becomes 0 and the
		// first item is chosen. For example, with 3 items and the current one at index 2, pos
		// becomes 3, which is past the end, so the helper wraps to index 0.
		int pos = playList.indexOf(currentItem);
		pos++;
		if(pos > (sizeOf - 1)){
			currentItem = playList.get(0);
		}else{
			currentItem = playList.get(pos);
		}
		return currentItem;
	}
	
	public Item getPrevItemFromPlayList(){
		int sizeOf = playList.size();
		if(sizeOf == 0){
			return null;
		}
		// When currentItem is absent, -1 becomes -2, which is below zero, so the last item is
		// chosen. For example, from index 0 the helper wraps to index sizeOf - 1.
		int pos = playList.indexOf(currentItem);
		pos--;
		if(pos < 0){
			currentItem = playList.get(sizeOf -1);
		}else{
			currentItem = playList.get(pos);
		}
		return currentItem;
	}
	
	public List<Item> getPlaylist(){
		// The live list is returned, so changes made by the caller alter this renderer's playlist.
		return playList;
	}
	
	@Override
	public String toString() {
		// device must be non-null here, which createMediaRenderer ensures only when it is passed a
		// non-null device.
		return device.getFriendlyName();
	}

	public Device getDevice() {
		return device;
	}
}
