package com.jalsavik.aiocore.taskmanager;

import com.jalsavik.aiocore.logger.LoggerFactory;
import com.jalsavik.aiocore.taskmanager.impl.GatewayTaskManagerHandlerImpl;

/**
 * 
 * factory to getHandler() for gateway tasks
 * 
 *
 */
public class GatewayTaskManagerHandlerFactory {
	
	/**
	 * return a GatewayTaskManagerHandler impl object.
	 * 
	 * @return GatewayTaskManagerHandler
	 */
	public final static GatewayTaskManagerHandler getHandler(LoggerFactory factory){
		// Each call returns a new GatewayTaskManagerHandlerImpl for the given logger factory.
		return new GatewayTaskManagerHandlerImpl(factory);
	}

}
