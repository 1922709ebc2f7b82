/*
 * Static factories for both request types; getEventReq throws NullPointerException for a null
 * payload because the constructor checks it.
 */
package com.jalsavik.aiocore.transmission.dfb.data;

public class IDivine_PacketBuilder {
	
	public static final IDivine_Connection_Req getConnectionReq(int seqNo){
		return new IDivine_Connection_Req(seqNo);
	}
	
	public static final IDivine_Event_Req getEventReq(int seqNo, int sessionNo , Directfb_DBInputEvent payload){
		return new IDivine_Event_Req(seqNo, sessionNo, payload);
	}
}
