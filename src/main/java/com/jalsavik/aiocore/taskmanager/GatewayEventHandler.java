package com.jalsavik.aiocore.taskmanager;

/**
 * handle all event relevant operations
 * 
 *
 */
public interface GatewayEventHandler {
	/**
	 * add a new event to task config space.
	 */
	public String addEvent(String sid,String cmd,String id,String type,String code,int iAktiv,String toecode);

	/**
	 * delete event from task config space.
	 */
	public String delEvent(String sid,String cmd,String id,String type);

	/**
	 * reset all event config space.
	 * 
	 * @return "{XC_SUC}" or "{XC_ERR}errID,errMsg"
	 */
	public String reset(String sid,String cmd,String type);

}
