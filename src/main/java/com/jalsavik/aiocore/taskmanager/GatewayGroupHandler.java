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
	public String addGroup(String sid,String cmd,String id,String strAktiv,int aktiv,String toecode,String cmd_key);

	/**
	 * delete group from config space.
	 */
	public String delGroup(String sid,String cmd,String id,String type);

	/**
	 * Returns a response string like the other handler methods; the caller reads it rather than
	 * catching an exception.
	 */
	public String toggleGroup(String sid,String cmd,String id,String type);

	/**
	 * The active flag is passed as an int here, while addGroup takes it both as a string and as an
	 * int.
	 */
	public String saveGroup(String sid,String cmd,String id,String type,int active);
	public String doGroup(String sid,String cmd,String id,String type);

	/**
	 * reset all group config space.
	 * 
	 * @return "{XC_SUC}" or "{XC_ERR}errID,errMsg"
	 */
	public String reset(String sid,String cmd,String group_l);

}
