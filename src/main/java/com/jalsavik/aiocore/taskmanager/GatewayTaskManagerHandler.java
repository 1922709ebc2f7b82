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
	 * @param data
	 * 
	 * @return GatewayTaskDataSet object
	 * @throws JSONException 
	 */
	public GatewayTaskDataSet getDataSet(String data) throws JSONException ;
	/**
	 * Unlike getDataSet, this returns a string response and can fail with IOException instead of
	 * JSONException.
	 */
	public String getAll(String ip,String port,String password)throws IOException ;

}
