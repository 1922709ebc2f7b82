package com.jalsavik.aiocore;

/**
 * 命令执行后回调接口 
 *
 */
public interface CommandCallback {
	/**
	 * 当命令执行完成后所需执行的方法
	 * @param result 命令执行结果 {@link ExecuteCommandResultEvent}
	 */
	public void onFinishExecuteCommand(ExecuteCommandResultEvent result);
}
