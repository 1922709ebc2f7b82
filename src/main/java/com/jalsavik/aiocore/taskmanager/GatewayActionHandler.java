package com.jalsavik.aiocore.taskmanager;

/**
 * handle all action relevant operations
 * 
 *
 */
public interface GatewayActionHandler {
	/**
	 * add a new action to task config space.
	 */
	public String addAction(String ipaddr,String port,String pwd,String id,String type,String code,String ir,String rf);

	/**
	 * delete action from config space.
	 */
	public String delAction(String ipaddr,String port,String pwd,String id);

	/**
	 * do action to aio manager.
	 */
	public String doAction(String ipaddr,String port,String pwd,String id);

	/**
	 * reset all action config space.
	 * 
	 * @return "{XC_SUC}" or "{XC_ERR}errID,errMsg"
	 */
	public String reset(String ipaddr,String port,String pwd);

}
