/*
 * Holds one timer task built from strings: a hex id, a decimal active flag, and day, time and
 * date-range text stored as given. All six arguments pass Util.checkArguments first. Equality
 * compares the id alone, and toString writes the public fields as a JSON-like object.
 */
package com.jalsavik.aiocore.taskmanager.datastructure;

import com.jalsavik.aiocore.taskmanager.utils.Util;

import java.lang.reflect.Field;

/**
 * 
 * Tasks(timer)
 * 
 *
 */
public class Task{

	public Integer id;
	public int     active;
	public String  days;
	public String  time;
	public String  dateStart;
	public String  dateEnd;

	public Task(final String id, final String active, final String days, final String time, final String start,
		final String end){
			if(!Util.checkArguments(id, active, days, time, start, end)){
				throw new IllegalArgumentException("arguments can not be null or empty");
			}
			// Example: id "0F" gives 15, matching the integer keys of the data-set maps.
			this.id        = Integer.valueOf(id, 16);
			this.active    = Integer.valueOf(active).intValue();
			this.days      = days;
			this.time      = time;
			this.dateStart = start;
			this.dateEnd   = end;
	}

	/**
	 * only id is relevant to decide if these 2 object are same.
	 */
	@Override
	public boolean equals(Object other){
		if(other == this){
			return true;
		}
		if(other instanceof Task == false){
			return false;
		}
		final Task p = (Task)other;

		return this.id.compareTo(p.id) == 0;
	}

	@Override
	public String toString(){
		try{
			final StringBuilder sb = new StringBuilder("{\"sys\":\"TASK\"");

			// Every value is quoted, including active; a reflection failure returns null instead
			// of throwing.
			for(final Field field : getClass().getFields()){
				sb.append(",\"" + field.getName() + "\":\"" + field.get(this) + "\"");
			}

			sb.append("}");

			return sb.toString();
		} catch (final Exception e){
			return null;
		}
	}

}
