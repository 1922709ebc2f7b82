/*
 * Holds one action built from strings. The id is read as hex, and missing code, rf or ir values
 * get defaults. Equality compares the id alone, and toString writes every public field as a
 * JSON-like object.
 */
package com.jalsavik.aiocore.taskmanager.datastructure;

import com.jalsavik.aiocore.taskmanager.utils.Util;

import java.lang.reflect.Field;

/**
 * Action
 * 
 *
 */
public class Action{

	public Integer id;
	public String  type;
	public String  code;
	public String  rf;
	public String  ir;

	public Action(final String id, final String type, final String code, final String rf, final String ir){
			// Only id and type are screened by Util.checkArguments, so code, rf and ir may arrive
			// null or empty.
			if(!Util.checkArguments(id, type)){
				throw new IllegalArgumentException("arguments can not be null or empty");
			}
			// The id is parsed as hex, so "1A" gives 26; a non-hex id throws
			// NumberFormatException.
			this.id   = Integer.valueOf(id, 16);
			this.type = type;
			this.code = code == null ? "": code;
			// A null or empty rf or ir becomes "00".
			this.rf   = (rf == null || rf.length()<=0)? "00" : rf;
			this.ir   = (ir == null || ir.length()<=0)? "00": ir;
	}

	/**
	 * only id is relevant to decide if these 2 object are same.
	 */
	@Override
	public boolean equals(Object other){
		if(other == this){
			return true;
		}
		if(other instanceof Action == false){
			return false;
		}
		final Action p = (Action)other;

		return this.id.compareTo(p.id) == 0;
	}

	@Override
	public String toString(){
		try{
			final StringBuilder sb = new StringBuilder("{\"sys\":\"ACTION\"");

			// getFields lists public fields, so adding one changes the output; any reflection
			// error makes toString return null.
			for(final Field field : getClass().getFields()){
				sb.append(",\"" + field.getName() + "\":\"" + field.get(this) + "\"");
			}

			sb.append("}");

			return sb.toString();
		} catch (final Exception e){
			return null;
		}
	}

	/**
	 * check if an action is email action
	 */
	public boolean isEmailAction(){
		// True only for type "AIO", ignoring case.
		if(this.type != null && this.type.equalsIgnoreCase("AIO")){
			return true;
		} else {
			return false;
		}
	}

}
