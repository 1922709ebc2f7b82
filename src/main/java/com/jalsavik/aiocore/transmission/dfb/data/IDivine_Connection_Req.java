/*
 * Encodes the 20-byte little-endian connection request: the size value 20, the caller's sequence
 * number, a zero int and a fixed 8-byte suffix.
 */
package com.jalsavik.aiocore.transmission.dfb.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class IDivine_Connection_Req {
	static final int header 		= 20;
	private int seqNo = 0;
	static final int delimiter 		= 0;
	static final long suffix 		= 28550371348137033L;
	
	public IDivine_Connection_Req(int seqNo) {
		this.seqNo = seqNo;
	}
	
	public void setSeqNo(int seqNo) {
		this.seqNo = seqNo;
	}
	
	public int getSeqNo() {
		return seqNo;
	}

	public ByteBuffer getPacket(){
		// 4 + 4 + 4 + 8 bytes fill exactly 20, the same as header.
		ByteBuffer bb = ByteBuffer.allocate(20);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		bb.putInt(header);
		bb.putInt(seqNo);
		bb.putInt(delimiter);
		bb.putLong(suffix);
		bb.flip();
		
		return bb;
	}
}
