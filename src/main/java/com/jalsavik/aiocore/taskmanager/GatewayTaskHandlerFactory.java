package com.jalsavik.aiocore.taskmanager;

import com.jalsavik.aiocore.logger.LoggerFactory;
import com.jalsavik.aiocore.taskmanager.impl.GatewayTaskHandlerImpl;

/**
 * 
 * Factory to get a GatewayTaskHandler.
 * Method getHandler will return GatewayTaskHandler.
 * 
 * USAGE:
 * 		GatewayTaskHandler handler=
 * 		GatewayTaskHandlerFactory.getHandler(factory);
 *
 */
public class GatewayTaskHandlerFactory {
	
	/**
	 * return a GatewayTaskHandler impl object.
	 * 
	 * @return GatewayTaskHandler
	 */
	public final static GatewayTaskHandler getHandler(LoggerFactory factory){
		// Each call builds a new GatewayTaskHandlerImpl on the given logger factory; nothing is
		// cached between calls.
		return new GatewayTaskHandlerImpl(factory);
	}

}
