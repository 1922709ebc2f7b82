/*
 * Parses an AMIS push string of colon-separated hex fields into one AioPushState keyed by the
 * first field. Two fields give a current value; three also add a total decoded from IEEE-754 float
 * bits. Any other field count, or bad hex, raises AioPushException.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway;

import com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway.push.AioPushException;
import com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway.push.AioPushState;

import java.util.Locale;

public class AMIS {
	public static final String DEFAULT_TYPE = "AMIS";
	/**
	 * Channel names are the state keys passed to addState; Default's empty name is the generic
	 * key, and it gets the same value as Current.
	 */
	public static enum Channel{
		Current("current"),
		Total("total"),
		Default("")
		;
		
		public final String name;
		private Channel(String name){
			this.name = name;
		}
	}
//	<-- AMIS-PUSH -- 0x61DFCA:28:44280000
	public static AioPushState[] resolvePushState(String data) throws AioPushException{
		if(data == null){
			AioPushException e =  new AioPushException("argument data is null");
			e.fillInStackTrace();
			throw e;
		}
		if(data.length()<= 0){
			AioPushException e =  new AioPushException("argument data is empty");
			e.fillInStackTrace();
			throw e;
		}
		
		String[] result = data.split(":");
		if(result.length < 2){
			AioPushException e =  new AioPushException("argument data("+data+") format is invalid");
			e.fillInStackTrace();
			throw e;
		}
		
		AioPushState[] pushStates = new AioPushState[1];
		String adr = null;
		String state = null;
		String state2 = null;
		try {
			// Worked example for three fields: 28 parses to 40, and 44280000 read as float bits is
			// 672.0, so current is "40" and total is "0.672". Four or more fields leave adr null
			// and are rejected below.
			if(result.length == 2){
				adr = result[0];
				int value = Integer.parseInt(result[1],16);
				state = String.valueOf(value);
			}else if(result.length == 3){
				adr = result[0];
				int value = Integer.parseInt(result[1],16);
				state = String.valueOf(value);
				// Parsing as a long and then taking intValue keeps the low 32 bits, so patterns
				// above 7FFFFFFF, with the sign bit set, still load without overflowing.
				Long total = Long.parseLong(result[2],16);
				Float totalFloat = Float.intBitsToFloat(total.intValue());
				state2 = String.format(Locale.US, "%.3f", totalFloat/1000);
			}
			
			if(adr == null){
				AioPushException e =  new AioPushException("argument data("+data+") format is not supported");
				e.fillInStackTrace();
				throw e;
			}
			AioPushState pushState = new AioPushState(DEFAULT_TYPE,adr,data);
			if(state != null && state.length()>0){
				pushState.addState(Channel.Default.name,state);
				pushState.addState(Channel.Current.name,state);
			}
			if(state2 != null && state2.length()>0){
				pushState.addState(Channel.Total.name,state2);
			}
			pushStates[0] = pushState;
			return pushStates;
		} catch (NumberFormatException e) {
			AioPushException exception =  new AioPushException("argument data("+data+") format is not invalid",e);
			exception.fillInStackTrace();
			throw exception;
		}
	}
}
