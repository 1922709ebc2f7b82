/*
 * Parses AN push strings, an eight-character address followed by a one-character state, into a
 * single AioPushState; the state character is padded to two digits and looked up in Command.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway;

import com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway.push.AioPushException;
import com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway.push.AioPushState;

public class AN {
	public static final String DEFAULT_TYPE = "AN";
	
	public static enum Command{
		On("00","on"),
		Off("10","off"),
		;
		public final String value;
		public final String name;
		private Command(String value,String name){
			this.value = value;
			this.name = name;
		}
		/**
		 * A case-insensitive linear lookup that returns null for an unmatched code; a null value
		 * throws NullPointerException.
		 */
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

	public static AioPushState[] resolvePushState(String data) throws AioPushException{
		if(data == null){
			AioPushException e =  new AioPushException("argument data is null");
			e.fillInStackTrace();
			throw e;
		}
		// Characters after the ninth are ignored. Example: "ABCD12341" gives address "ABCD1234"
		// and code "10", which maps to off; a ninth character other than 0 or 1 yields null and
		// the exception below.
		if(data.length()<9){
			AioPushException e =  new AioPushException("argument data("+data+") format is invalid");
			e.fillInStackTrace();
			throw e;
		}
		
		String adr = data.substring(0, 8);
		String state = data.charAt(8)+"0";
		state = Command.getCommandName(state);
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
