package com.jalsavik.aiocore;

/**
 * 事件类。包含传感器类型和传感器标识。从网关广播接收到数据包解析之后创建。 
 *
 */
public class AioGatewayBroadcastMessage {
	public String type;
	public String sensorAddress;
	/**
	 * 创建新的事件。通常这个方法会在从网关广播接收到数据包解析之后创建。
	 * @param gateway 事件所属的网关
	 * @param eventname 事件名称
	 * @param event 事件类型
	 * @param sensorname 传感器名称
	 * @param sensortype 传感器类型
	 * @param sensor 传感器标识
	 * @param isknown 表明是否收录在AIOClient数据库中
	 * @param time 创建时间
	 */
	public AioGatewayBroadcastMessage(String gateway,String eventname,String event,String sensorname,String sensortype,String sensor,String isknown,String time) {
		// Only the sensor type and sensor address are kept; the gateway, event name, event, sensor
		// name, known flag and time arguments are accepted but discarded.
		this.type = sensortype;
		this.sensorAddress = sensor;
	}
}
