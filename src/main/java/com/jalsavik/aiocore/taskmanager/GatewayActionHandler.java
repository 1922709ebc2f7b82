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
	public String addAction(String sid,String cmd,String id,String type,String code,String rf,String ir,String toecode);

	/**
	 * delete action from config space.
	 */
	public String delAction(String sid,String cmd,String id,String type);

	/**
	 * do action to aio manager.
	 */
	public String doAction(String sid,String cmd,String id,String type);

	/**
	 * reset all action config space.
	 * 
	 * @return "{XC_SUC}" or "{XC_ERR}errID,errMsg"
	 */
	public String reset(String sid,String cmd,String type);

}
