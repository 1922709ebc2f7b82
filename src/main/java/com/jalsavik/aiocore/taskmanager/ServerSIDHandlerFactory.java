package com.jalsavik.aiocore.taskmanager;

import com.jalsavik.aiocore.logger.LoggerFactory;
import com.jalsavik.aiocore.taskmanager.impl.ServerSIDHandlerImpl;

/**
 * 
 * Factory to get a ServerSIDHandler.
 * Method getHandler will return ServerSIDHandler.
 * 
 * USAGE:
 * 		ServerSIDHandler handler=
 * 		ServerSIDHandlerFactory.getHandler(factory);
 *
 */
public class ServerSIDHandlerFactory {
	
	/**
	 * return a ServerSIDHandler impl object.
	 * 
	 * @return ServerSIDHandler
	 */
	public final static ServerSIDHandler getHandler(LoggerFactory factory){
		// Each call returns a new ServerSIDHandlerImpl built on the given logger factory.
		return new ServerSIDHandlerImpl(factory);
	}

}
