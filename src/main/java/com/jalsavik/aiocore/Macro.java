/*
 * Holds a macro as an ordered, public list of MarcoCommand steps.
 */
package com.jalsavik.aiocore;

import java.util.ArrayList;

/**
 * 该类主要是宏命令。 
 *
 */
public class Macro {
	/**
	 * 对该宏定义中存储的是单个宏命令的集合。
	 */
	public ArrayList<MarcoCommand> commands;
	
	/**
	 * 构造方法，初始化宏定义数组 
	 */
	public Macro() {
		// The list starts empty, so a new Macro has no steps.
		commands = new ArrayList<MarcoCommand>();
	}
}
