/*
 * Holds a group id, an active flag and ordered lists of trigger and action ids, read from and
 * written back to strings of two-digit hex pairs. Callers test triggers with hasTrigger, read
 * actions as a copy, and remove single actions. Equality compares the id alone.
 */
package com.jalsavik.aiocore.taskmanager.datastructure;

import com.jalsavik.aiocore.taskmanager.utils.Util;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Group of trigger IDs and action IDs.
 * 
 *
 */
public class Group {
	
	public Integer id;
	public int active;
	/**
	 * These lists are private, so toString's public-field reflection leaves them out.
	 */
	private List<Integer> triggerIDs;
	private List<Integer> actionIDs;
	
	public Group(String id,String active,String trigger,String action){
		if(!Util.checkArguments(id,active)){
			throw new IllegalArgumentException("arguments can not be null or empty");
		}
		this.id        =Integer.valueOf(id,16);
		// active is read as decimal while id is read as hex.
		this.active    =Integer.valueOf(active);
		// maybe exception by unparsable id
		this.triggerIDs=parse(trigger);
		this.actionIDs =parse(action);
	}
	
	/**
	 * parses a string of two-digit hex IDs, skipping unparsable pairs
	 */
	private List<Integer> parse(String trigger){
		// When Util.checkArguments rejects the text, an empty list is returned instead of null.
		if(!Util.checkArguments(trigger)){
			return new ArrayList<Integer>();
		}
		List<Integer> r=new ArrayList<Integer>();
		// Pairs are read from the start, and the loop bound drops an odd trailing character.
		// Example: "0A1GFF" gives [10, 255], because "1G" fails to parse and is skipped.
		for(int i=0;i<trigger.length()-1;i+=2){
			try{
				String id=trigger.substring(i,i+2);
				Integer id_byte=Integer.valueOf(id,16);
				r.add(id_byte);
			}catch(IndexOutOfBoundsException e){				
			}catch(NumberFormatException e){				
			}
		}
		return r;
	}
	
	/**
	 * only id is relevant to decide if these 2 object are same.
	 */
	@Override
	public boolean equals(Object other) {
		if(other==this){
			return true;
		}
		if(other instanceof Group == false){
			return false;
		}
		Group p = (Group) other;
		
		return this.id.compareTo(p.id)==0;
	}

	@Override
	public String toString(){
		try{
	        StringBuilder sb=new StringBuilder("{\"sys\":\"GROUP\"");

        	for(Field field:this.getClass().getFields()){
        		sb.append(",\""+field.getName()+"\":\""+field.get(this)+"\"");
        	}
        	
        	sb.append("}");
        	
        	return sb.toString();
		}catch(Exception e){
			return null;
		}
	}

	public boolean hasTrigger(Integer triggerID) {
		// Matches by Integer equality, so the value 5 finds stored id 5.
		return triggerIDs.contains(triggerID);
	}

	/**
	 * returns a copy of the action IDs
	 * 
	 * @return
	 */
	public List<Integer> getActionIDs(){
		List<Integer> result = new ArrayList<Integer>();	
		if(actionIDs!=null){
            for(Integer id:actionIDs){
				Integer i=new Integer(id);
				result.add(i);			    	
			}
		}
		return result;
	}

	public void deleteAction(Integer actionID) {
		// With an Integer argument, remove deletes the first equal element by value; an int
		// argument would pick the remove-by-position overload instead.
		actionIDs.remove(actionID);
	}

    public String getTriggerIDsString(){
    	StringBuilder sb=new StringBuilder();
    	for(Integer trigger:triggerIDs){
    		// Masks the value to its low byte and pads it to two uppercase hex digits, so 10
    		// becomes "0A" and the string reads back through parse.
    		String id = String.format("%02X", trigger.intValue() & 0xff);
    		sb.append(id);
    	}
    	return sb.toString();
    }

    public String getActionIDsString(){
    	StringBuilder sb=new StringBuilder();
    	for(Integer action:actionIDs){
    		String id = String.format("%02X", action.intValue() & 0xff);
    		sb.append(id);
    	}
    	return sb.toString();
    }
}
