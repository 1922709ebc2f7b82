/*
 * Converts ELRO sensor strings. parse builds a descriptive map, buildData makes an outgoing code
 * from a command name and an address, and resolvePushState turns push data into an AioPushState.
 * Addresses are normalised by replacing the sixth character with 0, so codes that differ only in
 * their action digit share one address.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway;

import com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway.push.AioPushException;
import com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway.push.AioPushState;
import com.jalsavik.aiocore.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class ELRO {
	public static final String DEFAULT_TYPE = "ELRO";
	
	public static enum Command{
		
		On(1,"on"),
		Off(4,"off"),
		/**
		 * UNKNOW is the fallback for both lookups, so they return -1 or "Unknow" instead of null.
		 */
		UNKNOW(-1,"Unknow")
		;
		public final int value;
		public final String name;
		private Command(int value,String name){
			this.value = value;
			this.name = name;
		}
		public static String getCommandName(int value){
			for(Command c:Command.values()){
				if(value ==c.value){
					return c.name;
				}
			}
			return UNKNOW.name;
		}
		
		public static int getCommandValue(String name){
			for(Command c:Command.values()){
				if(name.equalsIgnoreCase(c.name)){
					return c.value;
				}
			}
			return UNKNOW.value;
		}
	}
	
	/**
	 * <p>parse ELRO-PUSH data  to Map </p>
	 * <p> data example:
	 * <p> 000001  sensorID : 00000.
	 * <p> 000001  action : 1 = On;
	 * <p> 00000900 sensorID : 00000 , action : 9 = Fire; 
	 * <p>          Smoke Detector , address : 00000900;
	 * @param command
	 * @return Map or null
	 */
	public static Map<String, String> parse(String command){
		if(!Utils.checkArguments(command)){
			return null;
		}
		
		try {
			// Example: "123451" gives sensor "123450", event "1" and eventname "on". A non-digit
			// action makes Integer.valueOf throw, and the catch turns that into null.
			if(command.length()==6){
				Map<String, String> result = new HashMap<String,String>();
				result.put("sensortype", "ELRO");
				result.put("sensor", command.substring(0, 5)+"0");
				result.put("sensorname", "Switch");
				result.put("event", command.substring(5, 6));
				result.put("eventname", Command.getCommandName(Integer.valueOf(command.substring(5, 6))));

				return result;
			}else if(command.length()==8){
				Map<String, String> result = new HashMap<String,String>();
				result.put("sensortype", "ELRO");
				result.put("sensor", command);
				result.put("sensorname", "Smoke Detector");
				result.put("event", command);
				result.put("eventname", "fire");

				return result;
			}else{
				return null;
			}
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * address must be non-null. Only a six-character address contributes its first five
	 * characters; otherwise "00000" is used. Example: ("off", "123450") gives "12345" plus 4, so
	 * "123454".
	 */
	public static String buildData(String command,String address){
		String addr = "00000";
		int cmd = 00;
		if(address.length() == 6){
			addr = address.substring(0, 5);
		}
		cmd = Command.getCommandValue(command);
		return addr+cmd;
	}
	
	public static AioPushState[] resolvePushState(String data) throws AioPushException{
		if(data == null){
			AioPushException e =  new AioPushException("argument data is null");
			e.fillInStackTrace();
			throw e;
		}
		if(data.length() != 6){
			AioPushException e =  new AioPushException("argument data("+data+") format is invalid");
			e.fillInStackTrace();
			throw e;
		}
		String adr = data.substring(0, 5)+"0";
		String state  = null;
		// Only action digits 1, 4 and 9 are recognised; any other digit leaves state null and
		// raises the exception below.
		if(data.charAt(5) == '1'){
			state = "on";
		}else if(data.charAt(5) == '4'){
			state = "off";
		}else if(data.charAt(5) == '9'){
			state = "fire";
		}
		
		AioPushState[] pushStates = new AioPushState[1];
		if(state != null){
			AioPushState pushState = new AioPushState(DEFAULT_TYPE,adr,data);
			pushState.addState("",state);
			pushStates[0] = pushState;
			return pushStates;
		}else {
			AioPushException e =  new AioPushException("argument data("+data+") format is not supported");
			e.fillInStackTrace();
			throw e;
		}
	}
}
