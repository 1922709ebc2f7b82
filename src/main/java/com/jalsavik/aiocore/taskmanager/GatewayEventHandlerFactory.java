package com.jalsavik.aiocore.taskmanager;

import com.jalsavik.aiocore.logger.LoggerFactory;
import com.jalsavik.aiocore.taskmanager.impl.GatewayEventHandlerImpl;

/**
 * 
 * Factory to get a GatewayEventHandler.
 * Method getHandler will return GatewayEventHandler.
 * 
 * USAGE:
 * 		GatewayEventHandler handler=
 * 		GatewayEventHandlerFactory.getHandler(factory);
 *
 */
public class GatewayEventHandlerFactory {
	
	/**
	 * return a GatewayEventHandler impl object.
	 * 
	 * @return GatewayEventHandler
	 */
	public final static GatewayEventHandler getHandler(LoggerFactory factory){
		// Each call creates a fresh GatewayEventHandlerImpl for the given logger factory; callers
		// do not share one handler.
		return new GatewayEventHandlerImpl(factory);
	}

}
