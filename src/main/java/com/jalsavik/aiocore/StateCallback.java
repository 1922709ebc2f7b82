package com.jalsavik.aiocore;

/**
 * 状态更新后回调接口 
 *
 */
public interface StateCallback {
	/**
	 * 当状态更新完成后所需执行的方法
	 * @param result 状态更新结果 {@link UpdateStatesResultEvent}
	 */
	public void onFinishUpdateStates(UpdateStatesResultEvent result);
}
