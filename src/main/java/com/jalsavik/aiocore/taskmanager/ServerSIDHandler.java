package com.jalsavik.aiocore.taskmanager;

import java.io.IOException;

/**
 * Handles sid values per gateway; every method returns a string response and can throw
 * IOException.
 */
public interface ServerSIDHandler {

	public String registeSID(String sid,String gateway)throws IOException;
	public String getNewSID(String gateway)throws IOException;
	public String clearSID(String sid,String gateway)throws IOException;

}
