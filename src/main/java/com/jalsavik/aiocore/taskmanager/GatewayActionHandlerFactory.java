package com.jalsavik.aiocore.taskmanager;

import com.jalsavik.aiocore.logger.LoggerFactory;
import com.jalsavik.aiocore.taskmanager.impl.GatewayActionHandlerImpl;

/**
 * 
 * Factory to get a GatewayActionHandler.
 * Method getHandler() will return the GatewayActionHandler.
 * 
 * USAGE:
 * 		GatewayActionHandler handler=
 * 		GatewayActionHandlerFactory.getHandler(factory);
 *
 */
public class GatewayActionHandlerFactory {
	
	/**
	 * return a GatewayActionHandler impl object.
	 * 
	 * @return GatewayActionHandler
	 */
	public final static GatewayActionHandler getHandler(LoggerFactory factory){
		// Each call returns a new GatewayActionHandlerImpl built on the given logger factory; no
		// instance is cached or shared between callers.
		return new GatewayActionHandlerImpl(factory);
	}

}
