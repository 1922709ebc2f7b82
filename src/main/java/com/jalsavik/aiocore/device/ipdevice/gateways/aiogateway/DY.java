/*
 * Maps DY command names to their two-digit codes, with no reverse lookup.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway;

public class DY {
	public static final String DEFAULT_TYPE = "DY";
	
	public static enum Command{
		Up("11","up"),
		Down("33","down"),
		MoveUp("22","moveUp"),
		MoveDown("44","moveDown"),
		Stop("55","stop")
		;
		public final String value;
		public final String name;
		private Command(String value,String name){
			this.value = value;
			this.name = name;
		}
		public static String getCommandValue(String name){
			for(Command c:Command.values()){
				if(name.equalsIgnoreCase(c.name)){
					return c.value;
				}
			}
			// Unknown names fall back to Stop's code rather than null; a null name throws
			// NullPointerException.
			return Stop.value;
		}
	}
}
