package com.jalsavik.aiocore.taskmanager;

/**
 * handle all task relevant operations
 * 
 *
 */
public interface GatewayTaskHandler {
	/**
	 * add a new task to task config space.
	 */
	public String addTask(String sid,String cmd,String id,String aktiv,int iAktiv,String shortdays,String shorttime,String startdate,String enddate);

	/**
	 * delete task.
	 */
	public String delTask(String sid,String cmd,String id,String type);

	/**
	 * reset all task config space.
	 * 
	 * @return "{XC_SUC}" or "{XC_ERR}errID,errMsg"
	 */
	public String reset(String sid,String cmd,String type);

}
