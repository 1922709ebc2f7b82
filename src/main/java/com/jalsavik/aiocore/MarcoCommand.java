/*
 * One macro step: running another command expression, pausing or navigating to a GUI, where the
 * type decides how value is read. toString renders both fields as bracketed text.
 */
package com.jalsavik.aiocore;

/**
 * 单个宏命令类 
 *
 */
public class MarcoCommand {
	/**
	 * 表明执行宏命令过程中可能进行的操作
	 *
	 */
	public enum MarcoCommandType{
		/*! 执行另一个设备命令*/
		MACROCOMMAND_COMMAND,
		/*! 延时*/
		MACROCOMMAND_SLEEP,
		/*! 导航到特定的gui*/
		MACROCOMMAND_NAVIGATE
	}
	
	/**
	 * 存储宏命令中可能进行的操作
	 * @see MarcoCommandType
	 */
	public MarcoCommandType type;
	/**
	 * 根据{@link MarcoCommandType},此处可能存放有延时时间，导航到的特定gui名称，
	 * 及另一个设备命令表达式
	 */
	public String value;
	
	/**
	 * 构造方法，存储宏命令中可能进行的操作及相应的内容
	 * @param type 进行的操作
	 * @param value 进行操作所需要的内容
	 */
	public MarcoCommand(MarcoCommandType type,String value) {
		this.type = type;
		this.value = value;
	}
	/**
	 * 将类信息转换成String类型并返回
	 */
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append("[Type:");
		// Any type other than COMMAND or NAVIGATE, null included, prints as Sleep, giving for
		// example [Type:Sleep  Value:500] with two spaces before Value.
		if (type == MarcoCommandType.MACROCOMMAND_COMMAND) {
			result.append("Command");
		} else if (type == MarcoCommandType.MACROCOMMAND_NAVIGATE) {
			result.append("Navigate");
		} else {
			result.append("Sleep");
		}
		result.append("  Value:");result.append(value);
		result.append("]");
		return result.toString();
	}
}
