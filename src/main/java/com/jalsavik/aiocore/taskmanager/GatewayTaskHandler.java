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
	public String addTask(String ipaddr,String port,String pwd,String id,int active,String days,String time,String dateStart,String dateEnd);

	/**
	 * delete task.
	 */
	public String delTask(String ipaddr,String port,String pwd,String id);

	/**
	 * reset all task config space.
	 * 
	 * @return "{XC_SUC}" or "{XC_ERR}errID,errMsg"
	 */
	public String reset(String ipaddr,String port,String pwd);

}
