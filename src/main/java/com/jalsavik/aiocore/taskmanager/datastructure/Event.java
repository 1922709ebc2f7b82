/*
 * Holds one event built from strings, with a hex id and a decimal active flag. Equality compares
 * the id alone, and toString writes the public fields as JSON-like text.
 */
package com.jalsavik.aiocore.taskmanager.datastructure;

import com.jalsavik.aiocore.taskmanager.utils.Util;

import java.lang.reflect.Field;

/**
 * Event
 * 
 *
 */
public class Event{

	public Integer id;
	public int     active;
	public String  type;
	public String  code;

	public Event(final String id, final String type, final String active, final String code){
			// All four arguments are screened here, so unlike Action, code gets no default.
			if(!Util.checkArguments(id, type, active, code)){
				throw new IllegalArgumentException("arguments can not be null or empty");
			}
			this.id     = Integer.valueOf(id, 16);
			this.type   = type;
			// active is decimal, so "1" gives 1; non-numeric text throws NumberFormatException.
			this.active = Integer.valueOf(active).intValue();
			this.code   = code;
	}

	/**
	 * only id is relevant to decide if these 2 object are same.
	 */
	@Override
	public boolean equals(Object other){
		if(other == this){
			return true;
		}
		if(other instanceof Event == false){
			return false;
		}
		final Event p = (Event)other;

		return this.id.compareTo(p.id) == 0;
	}

	@Override
	public String toString(){
		try{
			final StringBuilder sb = new StringBuilder("{\"sys\":\"EVENT\"");

			// Output has the form {"sys":"EVENT",...}, with every value quoted, even the int.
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
