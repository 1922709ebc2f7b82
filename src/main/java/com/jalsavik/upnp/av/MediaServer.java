package com.jalsavik.upnp.av;

import com.jalsavik.upnp.service.AVTransportService;
import com.jalsavik.upnp.service.ConnectionManagerService;
import com.jalsavik.upnp.service.ContentDirectoryService;

import org.cybergarage.upnp.Device;

/**
 * abstract class for supports upnp device MediaServer. 
 * @see com.jalsavik.upnp.service.ContentDirectoryService
 * @see com.jalsavik.upnp.service.AVTransportService
 * @see com.jalsavik.upnp.service.ConnectionManagerService
 */
public abstract class MediaServer implements ContentDirectoryService, AVTransportService, ConnectionManagerService {

	protected Device device;
	protected String UDN;

	/**
	 * factory method creating the MediaServer for a upnp device.
	 * @param device the upnp MediaServer device
	 * @return the instance of the real upnp MediaServer
	 */
	public static MediaServer createMediaServer(Device device) {
		MediaServer mediaServer = null;
		mediaServer = new CommonMediaServer();
		mediaServer.device = device;
		mediaServer.UDN = device.getUDN();
		
		return mediaServer;
	}

	public Device getDevice() {
		return device;
	}

	/**
	 * Hash and equality depend only on the UDN field, keeping the two consistent. A null UDN
	 * hashes to 0 and equals only another null UDN.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((UDN == null) ? 0 : UDN.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MediaServer other = (MediaServer) obj;
		if (UDN == null) {
			if (other.UDN != null)
				return false;
		} else if (!UDN.equals(other.UDN))
			return false;
		return true;
	}
	
	/**
	 * Reads the UDN from the device, not from the UDN field used by equals and hashCode.
	 */
	public String getUDN(){
		return device.getUDN();
	}
	
	@Override
	public String toString() {
		return device.getFriendlyName();
	}

}
