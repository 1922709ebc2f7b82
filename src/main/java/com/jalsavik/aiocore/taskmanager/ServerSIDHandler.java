/*
 * Declares three calls that take a server string (plus an SID for two of them), each returning a
 * String and allowed to throw IOException.
 */
package com.jalsavik.aiocore.taskmanager;

import java.io.IOException;

public interface ServerSIDHandler {

	public String registeSID(String server,String sid)throws IOException;
	public String getNewSID(String server)throws IOException;
	public String clearSID(String server,String sid)throws IOException;

}
