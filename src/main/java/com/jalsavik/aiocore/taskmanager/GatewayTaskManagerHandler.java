package com.jalsavik.aiocore.taskmanager;

import com.jalsavik.aiocore.taskmanager.datastructure.GatewayTaskDataSet;

import java.io.IOException;

import org.json.JSONException;

/**
 * handler of gateway manager dataset 
 * 
 *
 */
public interface GatewayTaskManagerHandler {
	/**
	 * return a GatewayTaskDataSet object
	 * 
	 * @param gateway
	 * 
	 * @return GatewayTaskDataSet object
	 * @throws JSONException 
	 */
	public GatewayTaskDataSet getDataSet(String gateway) throws JSONException ;
	/**
	 * Unlike getDataSet, this returns a string response and can fail with IOException instead of
	 * JSONException.
	 */
	public String getAll(String sid,String cmd,String gateway)throws IOException ;

}
