/*
 * Decodes ER push data, an address followed by a status byte and a status code in hex, into one
 * AioPushState. That state carries the status name and the flags unpacked from the status byte.
 * handle1stStatusByte does the bit decoding, Status names the code, and Command maps between
 * command names and two-digit codes.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway;

import com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway.push.AioPushException;
import com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway.push.AioPushState;

/**
 * |Bit|7|6|5|4|3|2|1|0|
 * |---|---|---|---|---|---|---|---|---|
 * |sub- element|Valid|Mode|1|Scene|Learned|1|Lock|
 */
public class ER {
	public static final String DEFAULT_TYPE = "ER";

	/**
	 * State keys under which resolvePushState stores each decoded field.
	 */
	public final static String STATE_CHANNEL_LOCK = "lock";
	public final static String STATE_CHANNEL_MODE = "mode";
	public final static String STATE_CHANNEL_LEARN = "learn";
	public final static String STATE_CHANNEL_VALIDE = "valid";
	public final static String STATE_CHANNEL_SCENE = "scene";
	public final static String STATE_CHANNEL_STATE = "state";
	
	/**
	 * Several names share a code, so getCommandName returns the first declared: "00" gives on,
	 * "01" gives open and "02" gives off.
	 */
	public static enum Command {
		On("00","on"),// 00 0
		Off("02","off"),// 02 2
		Close("00","close"),// 00 0
		Open("01","open"),// 01 1
		Down("00","down"),// 00 0
		Up("01","up"),// 01 1
		Stop("02","stop"),// 02 2
		StepUp("03","stepUp"),// 03 3
		StepDown("04","stepDown"),// 04 4
		ManualModel("05","manu"),// 05 5
		AutoModel("06","auto"),// 06 6
		ToggleModel("07","toggle"),// 07 7
		Up3s("08","3sUp"),// 08 8
		Down3s("09","3sDown"),// 09 9
		DoubleUp("0A","doubleUp"),// 0A 10
		DoubleDown("0B","doubleDown"),// 0B 11
		Learn("0C","learn"),// 0C 12
		MoveUp("0D","moveUp"),// 0D 13
		MoveDown("0E","moveDown"),// 0E 14
		CloseAS("0F","closeAS"),// 0F 15
		MoveAS("10","moveAS"),// 10 16
		;
		public final String value;
		public final String name;
		private Command(String value,String name){
			this.value = value;
			this.name = name;
		}
		public static String getCommandName(String value){
			for(Command c:Command.values()){
				if(value.equalsIgnoreCase(c.value)){
					return c.name;
				}
			}
			return null;
		}
		
		public static String getCommandValue(String name){
			for(Command c:Command.values()){
				if(name.equalsIgnoreCase(c.name)){
					return c.value;
				}
			}
			return null;
		}
	}

	/**
	 * Code 12 has no entry, so getStatusName returns null for it and resolvePushState rejects such
	 * data.
	 */
	public static enum Status {
		No_Info(0,"no information"),//0 不明(默认)
		Top_Position_Stop(1,"top position stop"),//1 完全关闭停止
		Bottom_Position_Stop(2,"bottom position stop"),//2 完全打开停止
		Intermediate_Position_Stop(3,"intermediate position stop"),//3 中间位置停止
		Tilt_Position_Stop(4,"tilt position stop"),//4 肋位置停止
		Blocking_Stop(5,"blocking stop"),//5 因阻止停止
		Overheated_Stop(6,"overheated stop"),//6 因过热停止
		Timeout_Stop(7,"timeout stop"),//7 因超时停止
		Start_Move_Up(8,"start to move up"),//8 开始上移
		Start_Move_Down(9,"start to move down"),//9 开始下移
		Moving_Up(10,"moving up"),//10 上升中(移动)
		Moving_Down(11,"moving down"),//11 下降中(移动)
		//12 保留
		Stopped_In_Undefined_Position(13,"stopped in undefined position"),//13 在末知位置停止
		Tilt_Position(14,"top tilt position stop"),//14 "top' 在肋骨位置(制模)
		Intermediate_Position(15,"bottom intermediate position stop"),//15 "bottom" 在中间位置(制模)
		Switcing_Device_Switched_off(16,"switching device switched off"),//16 "Switching device" 关闭
		Switching_Device_Switched_On(17,"switching device switched on"),//17 "Switching device" 打开 
		Scene_Set(18,"scene set"),//18 "Scene set" 
		Scene_Start(19,"scene start"),//19 "Scene start"
		Scene_Stop(20,"scene stop"),//20 "Scene stop"
		Scene_Error(21,"scene error"),//21 "Scene error"
		;
		public final int value;
		public final String name;
		private Status(int value,String name){
			this.value = value;
			this.name = name;
		}
		public static String getStatusName(int value){
			for(Status c:Status.values()){
				if(value==c.value){
					return c.name;
				}
			}
			return null;
		}
		public static  int getStatusValue(String name){
			for(Status c:Status.values()){
				if(name.equalsIgnoreCase(c.name)){
					return c.value;
				}
			}
			return -1;
		}
	}
	
	
	/*
	 * 第一个状态字节: 0 锁定, 2 可学习, 3 场景设定, 4,5 手动-自动模式, 7 值有效
	 * 返回 { lock, mode, learn, valid, scene }
	 */
	public static String[] handle1stStatusByte(int statusByte){
		String lock = "?";
		String mode = "?";
		String learn = "?";
		String valid = "?";
		String scene = "?";
		/*
		 * 0：锁定
		 */
		lock = ((statusByte & 0x01) == 0x00)?"on":"off";
		/*
		 * 2：可学习
		 */
		learn =  (((statusByte >> 2) & 0x01) == 0x00)?"off":"on";
		/*
		 * 3：场景设定
		 */
		scene = (((statusByte >> 3) & 0x01) == 0x00)?"false":"true";
		/*
		 * 4,5：手动-自动模式选择
		 */
		int modeBits = ((statusByte >> 4) & 0x03);
		switch(modeBits){
		case 0x02:
			mode = "manu";
			break;
		case 0x01:
			mode = "auto";
			break;
		case 0x03:
			mode = "auto + manu";
			break;
		default:
			mode = "?";
			break;
		}
		/*
		 * 7：值有效
		 */
		valid = (((statusByte >> 7) & 0x01) == 0x00)?"off":"on";
		String[] ret = new String[] { lock,mode,learn,valid,scene };
		return ret;
	}
	
	public static AioPushState[] resolvePushState(String data) throws AioPushException{
		if(data == null){
			AioPushException e =  new AioPushException("argument data is null");
			e.fillInStackTrace();
			throw e;
		}
		if(data.length()<6){
			AioPushException e =  new AioPushException("argument data("+data+") format is invalid");
			e.fillInStackTrace();
			throw e;
		}
		
		// Six-character data uses the first two characters as the address. Longer even-length data
		// replaces it with every character pair before the last four, joined by ";".
		String adr = data.substring(0, 2);
		if(data.length()>6 && (data.length()%2) ==0){
			StringBuilder sb = new StringBuilder();
			// Example: "0102B50A" appends "01", a separator, then "02", giving address "01;02"; no
			// separator follows the last pair.
			for(int i=0;i<data.length()-4;i+=2){
				sb.append(data.substring(i, i+2));
				if(i<(data.length()-4-2)){
					sb.append(";");
				}
			}
			adr = sb.toString();
		}
		// Characters 2 to 4 are always parsed first, so they must be hex. For data longer than six
		// characters, the status byte and code then come from the last four characters, so
		// odd-length longer data keeps the two-character address but reads both from the end.
		int status = Integer.valueOf(data.substring(2, 4),16);
		if(data.length()>6){
			status = Integer.valueOf(data.substring(data.length()-4, data.length()-2),16);
		}
		String[] state1 = handle1stStatusByte(status);
		status = Integer.valueOf(data.substring(4, 6),16);
		if(data.length()>6){
			status = Integer.valueOf(data.substring(data.length()-2, data.length()),16);
		}
		// In the example above, code 0A is 10, "moving up"; non-hex digits make Integer.valueOf
		// throw NumberFormatException rather than AioPushException.
		String state2 = Status.getStatusName(status);
		
		AioPushState[] results = new AioPushState[1];
		if(state2 != null){
			AioPushState ret = new AioPushState(DEFAULT_TYPE,adr,data);
			// The status name is stored under both the empty default key and the state key.
			ret.addState("", state2);
			ret.addState(ER.STATE_CHANNEL_STATE,state2);
			ret.addState(ER.STATE_CHANNEL_LOCK,state1[0]);
			ret.addState(ER.STATE_CHANNEL_MODE,state1[1]);
			ret.addState(ER.STATE_CHANNEL_LEARN,state1[2]);
			ret.addState(ER.STATE_CHANNEL_VALIDE,state1[3]);
			ret.addState(ER.STATE_CHANNEL_SCENE,state1[4]);
			results[0] = ret;
			return results;
		}else {
			AioPushException e =  new AioPushException("argument data("+data+") format is not supported");
			e.fillInStackTrace();
			throw e;
		}
	}
	
}
