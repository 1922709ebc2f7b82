/*
 * Wraps an input event in a request frame. The frame holds eight little-endian ints (the size
 * value 108, seqNo, the constant 1, sessionNo, the constants 3, 1 and 4, and the payload length),
 * then the payload's bytes, then a zero int. With the 72-byte key event this gives 32 + 72 + 4 =
 * 108 bytes, which matches header.
 */
package com.jalsavik.aiocore.transmission.dfb.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class IDivine_Event_Req {
	static final int header			= 108;
	private int seqNo = 0;
	static final int delimiter 		= 1;
	private int sessionNo = 0;
	static final int delimiter2 	= 3;
	static final int delimiter3 	= 1;
	static final int delimiter4 	= 4 ;
	private int payload_length = 0;
	private Directfb_DBInputEvent 	payload;
	static final int end	 		= 0;
	
	public IDivine_Event_Req(int seqNo, int sessionNo, Directfb_DBInputEvent payload) {
		if(payload == null)
			throw new NullPointerException("argument payload can not be null");
		
		this.seqNo = seqNo;
		this.sessionNo = sessionNo;
		// The length is taken once here, and setPayload does not update it; getPacket sizes its
		// buffer from payload_length, so a payload longer than that overflows the put.
		this.payload_length = payload.getPacketSize();
		
		this.payload = payload;
	}
	
	public int getSeqNo() {
		return seqNo;
	}

	public void setSeqNo(int seqNo) {
		this.seqNo = seqNo;
	}
	
	public int getSessionNo() {
		return sessionNo;
	}

	public void setSessionNo(int sessionNo) {
		this.sessionNo = sessionNo;
	}
	
	public int getPayload_length() {
		return payload_length;
	}

	public void setPayload_length(int payload_length) {
		this.payload_length = payload_length;
	}
	
	public Directfb_DBInputEvent getPayload() {
		return payload;
	}

	public void setPayload(Directfb_DBInputEvent payload) {
		this.payload = payload;
	}

	public ByteBuffer getPacket(){
		// 8 header ints plus the trailing end int
		ByteBuffer bb = ByteBuffer.allocate(payload_length + 36);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		bb.putInt(header);
		bb.putInt(seqNo);
		bb.putInt(delimiter);
		bb.putInt(sessionNo);
		bb.putInt(delimiter2);
		bb.putInt(delimiter3);
		bb.putInt(delimiter4);
		bb.putInt(payload_length);
		
		// Copies the payload buffer's remaining bytes; since the payload returns its buffer
		// already flipped, all of its bytes are copied.
		bb.put(payload.getPacket());
		
		bb.putInt(end);
		bb.flip();
		return bb;
	}
	
}
