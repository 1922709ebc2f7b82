package com.jalsavik.aiocore;

import java.util.EventObject;
import java.util.Map;

/**
 * 该类主要是存储状态更新后信息。包括成功与否，及sysvar和其对应的状态。 
 *
 */
public class UpdateStatesResultEvent extends EventObject {

	public boolean success;
	public String error;
	private static final long serialVersionUID = 8551493930825642212L;
	public Map<String, String> states;
	/**
	 * 构造方法，存储状态更新后信息。 
	 * @param source 包含该 {@link UpdateStatesResultEvent} 实例的对象
	 * @param success 表示状态是否更新成功
	 * @param error 存储更新过程中的错误信息
	 * @param states 状态更新后的所有sysvar的名称和对应的状态值
	 */
	public UpdateStatesResultEvent(Object source, boolean success,String error,Map<String, String> states) {
		super(source);
		this.success = success;
		this.error = error;
		// The map is stored by reference, not copied, and may be null.
		this.states = states;
	}
}
