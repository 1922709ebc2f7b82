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
	public String addEvent(String ipaddr,String port,String pwd,String id,String type,int active,String code);

	/**
	 * delete event from task config space.
	 */
	public String delEvent(String ipaddr,String port,String pwd,String id);

	/**
	 * reset all event config space.
	 * 
	 * @return "{XC_SUC}" or "{XC_ERR}errID,errMsg"
	 */
	public String reset(String ipaddr,String port,String pwd);

}
