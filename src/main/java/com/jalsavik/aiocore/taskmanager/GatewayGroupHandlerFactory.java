package com.jalsavik.aiocore.taskmanager;

import com.jalsavik.aiocore.logger.LoggerFactory;
import com.jalsavik.aiocore.taskmanager.impl.GatewayGroupHandlerImpl;

/**
 * 
 * Factory to get a GatewayGroupHandler.
 * Method getHandler() will return the GatewayGroupHandler.
 * 
 * USAGE:
 * 		GatewayGroupHandler handler=
 * 		GatewayGroupHandlerFactory.getHandler(factory);
 *
 */
public class GatewayGroupHandlerFactory {
	
	/**
	 * return a GatewayGroupHandler impl object.
	 * 
	 * @return GatewayGroupHandler
	 */
	public final static GatewayGroupHandler getHandler(LoggerFactory factory){
		// Each call creates a new GatewayGroupHandlerImpl for the given logger factory; no
		// instance is reused.
		return new GatewayGroupHandlerImpl(factory);
	}

}
