/*
 * Keeps server events in a Hashtable by id; getNextEventID returns the lowest free id from 1
 * upward, and null only if none remain.
 */
package com.jalsavik.aiocore.taskmanager.datastructure;

import java.util.Hashtable;
import java.util.Map;

public class ServerTaskDataSet {

    public Map<Integer,ServerEvent> events=new Hashtable<Integer,ServerEvent>();
    
    public Integer getNextEventID(){
		for(int i=1;i<Integer.MAX_VALUE;i++){
		Integer id=new Integer(i);
		if(!events.containsKey(id)){
			return id;
		}
	}
	return null;
    }
}
