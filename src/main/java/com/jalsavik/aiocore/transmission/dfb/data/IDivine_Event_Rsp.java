/*
 * Models the 28-byte event response as seven little-endian ints: 28, seqNo, the constant 2, seqNo2
 * and three zeros. getPacket writes all seven, while parse fills only the two sequence numbers.
 */
package com.jalsavik.aiocore.transmission.dfb.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class IDivine_Event_Rsp {
	static final int header = 28;
	private int seqNo = 0;
	static final int delimiter = 2;
	private int seqNo2 = 0;
	static final int delimiter2 = 0;
	static final int delimiter3 = 0;
	static final int end = 0;
	
	public int getSeqNo() {
		return seqNo;
	}

	public void setSeqNo(int seqNo) {
		this.seqNo = seqNo;
	}
	
	public int getSeqNo2() {
		return seqNo2;
	}

	public void setSeqNo2(int seqNo2) {
		this.seqNo2 = seqNo2;
	}

	public ByteBuffer getPacket(){
		ByteBuffer bb = ByteBuffer.allocate(header);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		bb.putInt(header);
		bb.putInt(seqNo);
		bb.putInt(delimiter);
		bb.putInt(seqNo2);
		bb.putInt(delimiter2);
		bb.putInt(delimiter3);
		bb.putInt(end);
		bb.flip();
		return bb;
	}
	
	public static final int getSize(){
		return header;
	}
	
	public static final IDivine_Event_Rsp parse(ByteBuffer bb){
		
		if(bb == null)
			throw new NullPointerException("argument bb can not be null");
		
		bb.order(ByteOrder.LITTLE_ENDIAN);
		// As in the connection response, the buffer must still be in write mode, since it is
		// flipped here.
		bb.flip();
		int header = bb.getInt();
		// A first int other than 28 returns null.
		if(header != 28)
			return null;
		
		IDivine_Event_Rsp rsp = new IDivine_Event_Rsp();
		rsp.setSeqNo(bb.getInt());
		bb.getInt();
		// The last three ints are never read, so the buffer is left at position 16.
		rsp.setSeqNo2(bb.getInt());
		
		return rsp;
	}

}
