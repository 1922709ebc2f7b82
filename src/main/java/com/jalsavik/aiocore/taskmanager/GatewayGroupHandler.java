package com.jalsavik.aiocore.taskmanager;

/**
 * handle all group relevant operations
 * 
 *
 */
public interface GatewayGroupHandler {
	/**
	 * add a new group to task config space.
	 */
	public String addGroup(String ipaddr,String port,String pwd,String id,int active,String triggerIDs,String actionIDs);

	/**
	 * delete group from config space.
	 */
	public String delGroup(String ipaddr,String port,String pwd,String id);

	/**
	 * Returns a response string like the other handler methods; the caller reads it rather than
	 * catching an exception.
	 */
	public String toggleGroup(String ipaddr,String port,String pwd,String id);

	/**
	 * The active flag is passed as an int here, while addGroup takes it both as a string and as an
	 * int.
	 */
	public String saveGroup(String ipaddr,String port,String pwd,String id,int active);
	public String doGroup(String ipaddr,String port,String pwd,String id);

	/**
	 * reset all group config space.
	 * 
	 * @return "{XC_SUC}" or "{XC_ERR}errID,errMsg"
	 */
	public String reset(String ipaddr,String port,String pwd);

}
