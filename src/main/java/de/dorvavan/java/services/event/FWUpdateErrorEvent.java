/*
 * Event that tells a firmware update listener why an update failed, carrying an optional reason
 * from the nested enum and a public free-text message.
 */
package de.dorvavan.java.services.event;

import java.util.EventObject;

public class FWUpdateErrorEvent extends EventObject {
	
	public static enum FWUpdateErrorReason{
		AUTH_ERROR,
		NO_NEW_VERSION,
		FATAL_ERROR,
		UNKNOWN,
		FILE_NOT_FOUND,
		IO_ERROR,
		TIMEOUT,
		RF_CRC_ERROR,
		UNREACHABLE
	}
	
	private static final long serialVersionUID = 1L;
	/**
	 * Null until setErrorReason is called; the constructor sets only the source.
	 */
	private FWUpdateErrorReason errorReason;
	public String message;
	
	public FWUpdateErrorEvent(Object source) {
		super(source);
	}
	
	public void setErrorReason(FWUpdateErrorReason reason){
		this.errorReason = reason;
	}
	
	public FWUpdateErrorReason getErrorReason(){
		return this.errorReason;
	}

}
