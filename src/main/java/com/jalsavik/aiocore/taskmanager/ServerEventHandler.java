package com.jalsavik.aiocore.taskmanager;

import com.jalsavik.aiocore.taskmanager.datastructure.ServerTaskDataSet;

import org.json.JSONException;

/**
 * handle all task operations for server
 * 
 *
 */
public interface ServerEventHandler {
	/**
	 * add a new action to task config space.
	 */
	public String addAction(String server, String sid, String index, String triggerID, String actionID, String shortMessage, String fullMessage, int active);

	/**
	 * The id and type pair selects which server actions are listed; the result comes back as a
	 * string.
	 */
	public String getAllAction(String server,String sid);

	/**
	 * gop_index is passed as a string, although ServerEvent stores it as an int.
	 */
	public String deleteAction(String server, String sid, String groupID);

	public String deleteAllAction(String server,String sid);

	/**
	 * Builds a ServerTaskDataSet for the given sid; it can fail with JSONException.
	 */
	public ServerTaskDataSet getDataSet(String data) throws JSONException;

}
