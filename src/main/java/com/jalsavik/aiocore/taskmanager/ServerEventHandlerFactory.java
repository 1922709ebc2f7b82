package com.jalsavik.aiocore.taskmanager;

import com.jalsavik.aiocore.logger.LoggerFactory;
import com.jalsavik.aiocore.taskmanager.impl.ServerEventHandlerImpl;

/**
 * 
 * Factory to get a ServerEventHandler.
 * Method getHandler will return ServerEventHandler.
 * 
 * USAGE:
 * 		ServerEventHandler handler=
 * 		ServerEventHandlerFactory.getHandler(factory);
 *
 */
public class ServerEventHandlerFactory {
	
	/**
	 * return a ServerEventHandler impl object.
	 * 
	 * @return ServerEventHandler
	 */
	public final static ServerEventHandler getHandler(LoggerFactory factory){
		// Each call creates a new ServerEventHandlerImpl for the given logger factory; no instance
		// is shared.
		return new ServerEventHandlerImpl(factory);
	}

}
