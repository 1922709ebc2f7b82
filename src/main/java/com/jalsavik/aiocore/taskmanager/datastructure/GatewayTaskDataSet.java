/*
 * Keeps a gateway's actions, events, groups and tasks in maps keyed by numeric id, with lookups
 * and finders for the lowest free id from 1 to 255. Event and task ids share one range, so a new
 * event id must be free in both maps.
 */
package com.jalsavik.aiocore.taskmanager.datastructure;

import java.util.HashMap;
import java.util.Map;

public class GatewayTaskDataSet {

    public Map<Integer,Action> actions=new HashMap<Integer,Action>();
    public Map<Integer,Event>  events=new HashMap<Integer,Event>();
    public Map<Integer,Group>  groups=new HashMap<Integer,Group>();
    public Map<Integer,Task>   tasks =new HashMap<Integer,Task>();
    
    /**
     * Finds an event by type and code, ignoring case, not by id; returns null on null input, an
     * empty map or no match.
     */
    public Event getEvent(Event e){
    	if(e==null){
    		return null;
    	}
    	if(events.isEmpty()){
    		return null;
    	}
    	// HashMap iteration order is not fixed, so if several events match, which one is returned
    	// is not defined.
    	for(Event t:events.values()){
        	if(t.type.equalsIgnoreCase(e.type)&&
        			t.code.equalsIgnoreCase(e.code)){
        		return t;
        	}

    	}
    	return null;
    }

    public Event getEvent(String id){
    	if(id==null){
    		return null;
    	}
    	// The map keys are the ids parsed from hex, as in Event's constructor.
    	return events.get(Integer.valueOf(id, 16));
    }

    /**
     * Returns the live map, so a caller's changes alter this data set.
     */
    public Map<Integer,Group> getAllGroup(){
    	return groups;
    }
    public Action getAction(int index){
    	return actions.get(new Integer(index));
    }

    /**
     * Example: events hold 1 and 2 and tasks hold 3, so 4 is returned; null when all 255 are
     * taken.
     */
    public Integer getNextEventID(){
    	for(int i=1;i<256;i++){
    		Integer id=new Integer(i);
    		if(!events.containsKey(id)&&!tasks.containsKey(id)){
    			return id;
    		}
    	}
    	return null;
    }

    public Integer getNextActionID(){
    	for(int i=1;i<256;i++){
    		Integer id=new Integer(i);
    		if(!actions.containsKey(id)){
    			return id;
    		}
    	}
    	return null;
    }

    public Integer getNextGroupID(){
    	for(int i=1;i<256;i++){
    		Integer id=new Integer(i);
    		if(!groups.containsKey(id)){
    			return id;
    		}
    	}
    	return null;
    }
}
