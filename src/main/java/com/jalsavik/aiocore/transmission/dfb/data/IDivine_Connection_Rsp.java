/*
 * Models the 24-byte connection response as six little-endian ints: 24, seqNo, the constant 2,
 * seqNo2, the constant 0 and sessionNo. getPacket writes them in that order, and parse reads a
 * received buffer back into a new instance.
 */
package com.jalsavik.aiocore.transmission.dfb.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class IDivine_Connection_Rsp {
	static final int header 		= 24;
	private int seqNo = 0;
	static final int delimiter 		= 2;
	private int seqNo2 = 0;
	static final int delimiter2 	= 0;
	private int sessionNo = 0;
	
	public void setSeqNo(int seqNo) {
		this.seqNo = seqNo;
	}

	public int getSeqNo() {
		return seqNo;
	}

	public void setSeqNo2(int seqNo2) {
		this.seqNo2 = seqNo2;
	}

	public int getSeqNo2() {
		return seqNo2;
	}
	
	public int getSessionNo() {
		return sessionNo;
	}

	public void setSessionNo(int sessionNo) {
		this.sessionNo = sessionNo;
	}

	/**
	 * Lets a reader size its receive buffer at 24 bytes before calling parse.
	 */
	public static final int getSize(){
		return header;
	}
	
	public ByteBuffer getPacket(){
		ByteBuffer bb = ByteBuffer.allocate(header);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		bb.putInt(header);
		bb.putInt(seqNo);
		bb.putInt(delimiter);
		bb.putInt(seqNo2);
		bb.putInt(delimiter2);
		bb.putInt(sessionNo);
		bb.flip();
		
		return bb;
	}
	
	public static final IDivine_Connection_Rsp parse(ByteBuffer bb){
		
		if(bb == null)
			throw new NullPointerException("argument bb can not be null");
		
		bb.order(ByteOrder.LITTLE_ENDIAN);
		// parse flips the buffer itself, so the caller must pass it while it is still in write
		// mode, with position at the end of the received bytes.
		bb.flip();
		int header = bb.getInt();
		// Any other first int returns null; reading fewer than 24 bytes makes getInt throw
		// BufferUnderflowException.
		if(header != 24)
			return null;
		
		IDivine_Connection_Rsp rsp = new IDivine_Connection_Rsp();
		rsp.setSeqNo(bb.getInt());
		// The constant ints at 351 and 353 are skipped without being checked.
		bb.getInt();
		rsp.setSeqNo2(bb.getInt());
		bb.getInt();
		rsp.setSessionNo(bb.getInt());
		
		return rsp;
	}
	
}
