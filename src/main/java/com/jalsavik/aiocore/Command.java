package com.jalsavik.aiocore;

import java.util.HashMap;
import java.util.Map;

/**
 * 命令类，将用户所需要执行的操作封装成命令，便于阅读方便执行，包括从表达式转换成命令，及执行命令。执行命令可以通过AioGateway类来实现。
 *
 */
public class Command {
	/**
	 * 标识命令的类型为未知
	 */
	public static final int COMMAND_UNKNOWN = -1;
	/**
	 *  标识命令的类型为cam
	 */
	public static final int COMMAND_CAM = 0;
	/**
	 *  标识命令的类型为ip device
	 */
	public static final int COMMAND_IPDEVICE = 1;
	/**
	 *  标识命令的类型为宏命令
	 */
	public static final int COMMAND_MACRO = 2;
	/**
	 * 标识命令的类型为网址
	 */
	public static final int COMMAND_HTTP = 3;
	/**
	 * 标识命令的类型为应用程序地址
	 */
	public static final int COMMAND_APP = 4;
	/**
	 * 表明device参数为连接到AIOCAM的红外设备
	 */
	public static final String PARAMETER_DEVICE = "device";
	/**
	 * 表明ircode参数为通过AIOCAM远程控制的红外设备
	 */
	public static final String PARAMETER_IRCODE = "ircode";
	/**
	 * 表明channel参数为存储在iRDB中的机顶盒或者空调设备
	 */
	public static final String PARAMETER_CHANNEL = "channel";
	/**
	 * 决定是否在命令执行完成后更新所有设备状态。
	 */
	public static final String PARAMETER_UPDATE_STATE = "update_state";
	
	/**
	 * Set only for var: expressions, which otherwise go through the same IP device handling.
	 */
	public boolean isSysvar = false;
	
	/**
	 * @see Command#isCancelable()
	 * @see Command#setCancelable(boolean)
	 */
	public static final String PARAMETER_CANCELABLE = "cancelable";
	
	/***
	 * 存储命令类型
	 */
	public int commandType; 
	/**
	 * 用来存储命令表达式中的内容
	 */
	private String[] sectionArray;
	/**
	 * 存储命令表达式
	 */
	private String commandString;
	/**
	 * 决定是否在命令执行完成后更新所有设备状态
	 */
	public boolean updateStatesAfterCommand = true;
	/**
	 * 存储各种参数，比如ircode等
	 */
	private Map<String,Object> parameters = null;
	
	/**
	 * 构造方法，并从commandString中提取必要的信息并存储在Command实例中。 
	 * @param commandString 命令表达式
	 * @param updateState 是否在命令执行后更新所有设备状态
	 * @param cancelable 表明命令是可以被取消的
	 * @throws NullPointerException 命令表达式为空
	 */
	public Command(String commandString,boolean updateState,boolean cancelable) throws NullPointerException {
		// The literal text null, in any letter case, is rejected like a missing string.
		if (commandString == null || commandString.equals("") || commandString.equalsIgnoreCase("null")) { 
			NullPointerException e = new NullPointerException("Parameter commandString can not be null or empty");
			e.fillInStackTrace();
			throw e;
		}
		
		this.commandString = commandString;
		this.updateStatesAfterCommand = updateState;
		// This always creates the parameter map, so every constructed Command has a non-null map.
		this.setCancelable(cancelable);
		//http://
		if (commandString.startsWith("http://")) {
			this.commandType = COMMAND_HTTP;
			// URLs are not split; the whole string becomes the third section so getFunction
			// returns it, with empty location and device.
			this.sectionArray = new String[3];
			this.sectionArray[0] = "";
			this.sectionArray[1] = "";
			this.sectionArray[2] = commandString;
		//xxx: -- for example:cam:
		} else if (commandString.contains("cam:")) {
			// contains rather than startsWith is used, so cam: anywhere matches; the text after
			// the first colon is split on dots, so cam:tv.power gives tv and power.
			this.commandType = COMMAND_CAM;
			this.sectionArray = commandString.substring(commandString.indexOf(":") + 1).split("\\.");
		//var:
		} else if (commandString.contains("var:")) {
			this.commandType = COMMAND_IPDEVICE;
			this.isSysvar = true;
			
			// Because this test runs after the cam: test, an expression holding both markers is
			// treated as a camera command.
			this.sectionArray = commandString.substring(commandString.indexOf(":") + 1).split("\\.");
		} else if (commandString.contains("://")) {
			// Reached only for schemes other than http, which was matched first.
			this.commandType = COMMAND_APP;
			this.sectionArray = new String[3];
			this.sectionArray[0] = "";
			this.sectionArray[1] = "";
			this.sectionArray[2] = commandString;
		//!device.function 或  !device.codeset.function 或  !location.device.function
 		} else {
 			//分割
			this.sectionArray = commandString.split("\\.");
			//location.device:channel.function
			if (sectionArray.length == 3) {
				//IPDEVICE
				this.commandType = COMMAND_IPDEVICE;
				
				// For location.device:channel.function, such as living.tv:5.on, the device becomes
				// tv and channel 5 is stored as a parameter; with more than one colon nothing is
				// split off.
				String[] tmp = this.sectionArray[1].split(":");
				if (tmp.length == 2) {
					this.sectionArray[1] = tmp[0];
					this.putParameter(PARAMETER_CHANNEL, tmp[1]);
				}
			//device.function
			} else if (sectionArray.length == 2) {
				//MACRO
				this.commandType = COMMAND_MACRO;
			//location.codeset.number.function
			} else if (sectionArray.length == 4) {
				//IPDEVICE
				this.commandType = COMMAND_IPDEVICE;
				
				//channel number: -- for example channel 100
				String[] tmp = this.sectionArray[2].split(":");
				// The fourth section is appended to the text before the first colon of the third,
				// then the pieces are rejoined with colons: living.sat.12.ok makes the third
				// section 12ok, and a.b.1:x.f gives 1f:x; the fourth section itself stays in
				// place.
				tmp[0] = tmp[0] + this.sectionArray[3];
				String value = "";
				for (String str:tmp) {
					value += str + ":";
				}
				// Drops the colon added after the last piece.
				value = value.substring(0, value.length() - 1);
				
				this.sectionArray[2] = value;
			} else {
				// Any other count lands here, including a single section; String.split drops
				// trailing empty parts, so a.b. counts as two sections.
				this.commandType = COMMAND_UNKNOWN;
			}
		}
	}
	
	/**
	 * 构造方法，并从commandString中提取必要的信息并存储在Command实例中，默认不取消该命令。 
	 * @param commandString 命令表达式
	 * @param updateState 是否在命令执行后更新所有设备状态
	 * @throws NullPointerException 命令表达式为空
	 */
	public Command(String commandString,boolean updateState) throws NullPointerException {
		this(commandString, updateState, false);
	}
	
	/**
	 * 获取在命令表达式中指定位置的部分
	 * @param index 命令表达式中分割的位置
	 * @return 命令表达式中指定的位置的部分
	 * @throws IndexOutOfBoundsException 命令表达式的分割个数小于目标索引
	 */
	public String getSection(int index) {
		// Unlike the fixed-position getters below, this checks bounds and reports the actual
		// length.
		if (index < sectionArray.length && index >= 0) {
			return sectionArray[index];
		} else {
			throw new IndexOutOfBoundsException("The length of array is " + sectionArray.length + " But the index is " + index);
		}
	}
	/**
	 * 获取命令表达式被分割的个数
	 * @return 分割的个数
	 */
	public int getSectionCount() {
		return this.sectionArray.length;
	}
	/**
	 * 获取设备所在位置
	 * @return 设备所在位置
	 */
	public String getLocation() {
		// No bounds check here: cam and var expressions may hold fewer sections, and a too-short
		// array throws ArrayIndexOutOfBoundsException.
		return this.sectionArray[0];
	}
	/**
	 * 获取设备名称
	 * @return 设备名称
	 */
	public String getDevice() {
		return this.sectionArray[1];
	}
	/**
	 * 获取设备功能
	 * @return 设备功能
	 */
	public String getFunction() {
		return this.sectionArray[2];
	}
	/**
	 * 获取命令表达式中第四部分
	 * @return 命令表达式中第四部分，如果没有该部分则抛出数组越界异常
	 */
	public String getChannel() {
		// Only four-section expressions have this index; there it holds the function, while the
		// merged channel is in the third section.
		return this.sectionArray[3];
	}
	/**
	 * 获取红外代码
	 * @return 红外代码，如果没有则返回null
	 */
	public String getCode() {
		if (parameters == null) {
			return null;
		}
		Object r = parameters.get(PARAMETER_IRCODE);
		if (r == null) {
			return null;
		}
		// A value under ircode that is not a String, for example one set through putParameter, is
		// reported as null.
		if (r instanceof String) {
			return (String)r;
		} else {
			return null;
		}
	}
	/**
	 * 设置当前红外代码
	 * @param code 红外代码
	 */
	public void setCode(String code) {
		this.putParameter(PARAMETER_IRCODE,code);
	}
	/**
	 * 通过该命令可知可中止该命令的执行。
	 * @return 如果可中止返回true。
	 */
	public boolean isCancelable() {
		if (parameters == null) {
			return false;
		}
		Object r = parameters.get(PARAMETER_CANCELABLE);
		if (r == null) {
			return false;
		}
		// Non-Boolean values stored under cancelable read as false.
		if (r instanceof Boolean) {
			return (Boolean)r;
		} else {
			return false;
		}
	}
	/**
	 * 设置该命令可以被中止。
	 * @param cancelable 指示是否可以被中止的命令
	 */
	public void setCancelable(boolean cancelable) {
		this.putParameter(PARAMETER_CANCELABLE, cancelable);
	}
	/**
	 * 存储一个命令参数
	 * @param name 命令参数的名称
	 * @param value 命令参数的值
	 */
	public void putParameter(String name,Object value) {
		// The map is created on first use; a value already stored under the same name is replaced.
		if (parameters == null) {
			parameters = new HashMap<String, Object>();
		}
		parameters.put(name, value);
	}
	/**
	 * 根据名称获取命令参数
	 * @param name 命令参数的名称
	 * @return 对应名称的参数，如果不存在该命令则返回null。
	 */
	public Object getParameter(String name) {
		if (parameters != null) {
			return parameters.get(name);
		} else {
			return null;
		}
	}
	/**
	 * 将该命令按照表达式输出
	 */
	public String toString() {
		return commandString;
	}
}
