package com.jalsavik.aiocore;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

/**
 * 该类用来存储命令执行中的信息。包括该命令，是否执行成功，命令所属sysvar的状态值的集合，及其他错误信息。
 *
 */
public class ExecuteCommandResultEvent extends EventObject {
	
	private static final long serialVersionUID = -4457448419051315L;

	/**
	 * 指示该命令是否执行成功
	 */
	public boolean success;
	/**
	 * 存储具体命令实例
	 */
	public Command command;
	/**
	 * 获取执行过程中的错误信息
	 */
	public String error;
	/**
	 * 存储该命令所属sysvar的值的集合
	 */
	private Map<String, String> states;
	
	/**
	 * 构造方法，存储执行命令时的信息。
	 * @param source 调用该类的实例
	 * @param success 指示该命令是否执行成功
	 * @param command 具体执行的命令
	 * @param error 执行过程中的错误信息 
	 */
	public ExecuteCommandResultEvent(Object source,boolean success, Command command, String error) {
		// EventObject throws IllegalArgumentException when source is null.
		super(source);
		this.success = success;
		this.command = command;
		this.error = error;
		// The states map always starts empty, and getStates returns it live, so callers can modify
		// it.
		this.states = new HashMap<String, String>();
	}
	
	/**
	 * 设置该命令所属sysvar的值
	 * @param stateDevice 该命令所属sysvar名称
	 * @param state 该命令所属sysvar对应的值
	 */
	public void setState(String stateDevice,String state) {
		this.states.put(stateDevice, state);
	}
	/**
	 * 获取该命令所属sysvar的值的集合
	 * @return 以sysvar名称和对应值的键值对存储的Map
	 */
	public Map<String, String> getStates() {
		return this.states;
	}
}
