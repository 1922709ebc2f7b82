package com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway;

import com.jalsavik.aiocore.utils.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class EO {

	public static enum Type{
		Rocker_Switch("F6")
		;
		public final String name;
		private Type(String name){
			this.name = name;
		}

		public static Type getType(String name){
			for(Type t:Type.values()){
				if(name.equalsIgnoreCase(t.name)){
					return t;
				}
			}
			return null;
		}
	}
	/**
	 * Several commands share a value, so getCommandName returns the first match: "I" always maps
	 * to "on" and "O" to "off".
	 */
	public static enum Command{
		On("I","on"),
		Off("O","off"),
		HoldOn("I","holdOn"),
		HoldOff("O","holdOff"),
		DimUp("I","dimUp"),
		DimDown("O","dimDown")
		;
		public final String value;
		public final String name;
		private Command(String value,String name){
			this.value = value;
			this.name = name;
		}

		public static Command getCommand(String name){
			for(Command c:Command.values()){
				if(name.equalsIgnoreCase(c.name)){
					return c;
				}
			}
			return null;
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
	 * Lookups return the ordinal, so AI through DO are 0 to 7 and the declaration order must not
	 * change.
	 */
	public static enum RPS_Switch_Command{
		AI,AO,BI,BO,CI,CO,DI,DO
		;
		public static int getCommandValue(String name){
			for(RPS_Switch_Command c:RPS_Switch_Command.values()){
				if(name.equalsIgnoreCase(c.name())){
					return c.ordinal();
				}
			}
			return -1;
		}
	}

	public static String buildData(String data,String address,String command) throws IllegalArgumentException{
		if(!Utils.checkArguments(data,address,command)){
			throw new IllegalArgumentException("arguments can not be null or empty.");
		}
		String[] parts = data.split("_");
		if(parts.length != 2){
			throw new IllegalArgumentException("arguments data is invalid.");
		}
		String type = parts[0];
		String channel = parts[1];
		
		Type typeEnum = Type.getType(type);
		if(typeEnum == null){
			return null;
		}
		// An unrecognised command still yields data, with a 00 data byte, whereas an unrecognised
		// type gives null.
		Command commandEnum = Command.getCommand(command);
		if(commandEnum == null){
			return type+"00"+address;
		}
		switch (typeEnum) {
		case Rocker_Switch:
			String cmdValue = commandEnum.value;
			if(cmdValue == null){
				return null;
			}
			int switchValue = RPS_Switch_Command.getCommandValue(channel+cmdValue);
			if(switchValue < 0){
				return null;
			}
			/*
			 * Data_Byte = ((RSC <<1)+ 1) <<4
			 */
			int shifted = ((switchValue<<1)+1)<<4;
			// Example: ("F6_B", addr, "off") looks up BO, index 3, so (3<<1)+1 is 7, shifted to
			// 112, formatted "70", giving "F670"+addr+"05".
			String code = String.format(Locale.US, "%02X", shifted);
			// On and Off append 05, the dim commands append 28, and HoldOn and HoldOff add no
			// suffix.
			switch (commandEnum) {
			case On:
			case Off:
				return type+code+address+"05";
				
			case DimUp:
			case DimDown:
				return type+code+address+"28";
				
			default:
				return type+code+address;
			}
		default:
			break;
		}
		return null;
	}

	/**
	 * Only the first colon-separated part is read, as a decimal number, yet a second part must
	 * exist. Bits 0 to 3 set channels A to D: "5:x" gives A on, B off, C on, D off.
	 */
	public static Map<String, String> parseStatus(String status){
		if(!Utils.checkArguments(status)){
			throw new IllegalArgumentException("arguments can not be null or empty.");
		}
		String[] parts = status.split(":");
		if(parts.length <2){
			return null;
		}
		try{
			int bits = Integer.valueOf(parts[0]);
			Map<String,String> result = new HashMap<String,String>();
			if((bits & 1) ==1 ){
				result.put("F6_A", "on");
			}else{
				result.put("F6_A", "off");
			}
			if((bits & 2) ==2 ){
				result.put("F6_B", "on");
			}else{
				result.put("F6_B", "off");
			}
			if((bits & 4) ==4 ){
				result.put("F6_C", "on");
			}else{
				result.put("F6_C", "off");
			}
			if((bits & 8) ==8 ){
				result.put("F6_D", "on");
			}else{
				result.put("F6_D", "off");
			}
			return result;
		}catch(NumberFormatException e){
			return null;
		}
	}
}
