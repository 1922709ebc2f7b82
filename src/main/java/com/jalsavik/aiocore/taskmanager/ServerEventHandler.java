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
	public String addAction(String id,String type, String cmd, String strTyp, String strId, String name, String toecode, int iAktiv);

	/**
	 * The id and type pair selects which server actions are listed; the result comes back as a
	 * string.
	 */
	public String getAllAction(String id,String type);

	/**
	 * gop_index is passed as a string, although ServerEvent stores it as an int.
	 */
	public String deleteAction(String id,String type, String gop_index);

	public String deleteAllAction(String id,String type);

	/**
	 * Builds a ServerTaskDataSet for the given sid; it can fail with JSONException.
	 */
	public ServerTaskDataSet getDataSet(String sid) throws JSONException;

}
