package com.jalsavik.aiocore.transmission.dfb.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Directfb_DBInputEvent {
	
	/**
	 * Must equal the bytes getPacket writes: 4 ints plus 1 long (24), then 12 ints (48), for 72 in
	 * total. IDivine_Event_Req sizes its buffer from this value.
	 */
	public int getPacketSize(){
		return 72;
	}
	
	/**
	 * Field order and widths here define the wire layout. Every enum field must be non-null or
	 * this throws an NPE.
	 */
	public ByteBuffer getPacket(){
		ByteBuffer bb = ByteBuffer.allocate(72);
		// The protocol is little-endian. ByteBuffer defaults to big-endian, so the order must be
		// set before any put.
		bb.order(ByteOrder.LITTLE_ENDIAN);

	     bb.putInt(clazz.value);       /* event class */
	     // The ordinal is sent, not a value field, so it depends on the declaration order of
	     // DFBInputEventType.
	     bb.putInt(type.ordinal());       /* input event type */
	     bb.putInt(device_id);    	  /* id of the delivering input device */
	     bb.putInt(flags);         /* flags indicate valid fields */
	     // Milliseconds from System.currentTimeMillis in the key event subclass, written as 8
	     // bytes.
	     bb.putLong(timestamp);    	  /* timestamp of the event itself */

	     bb.putInt(key_code);      /* hardware independent code of the pressed key , if available */
	     bb.putInt(key_id.value);        /* virtual key id */
	     bb.putInt(key_symbol.value);    /* symbolic key id, layout dependent */

	     bb.putInt(modifiers.value);    /* current key modifiers */
	     bb.putInt(locks.value);        /* current key lock states */

	     bb.putInt(button.value);       /* button index */
	     bb.putInt(buttons.value);      /* state of all pressed buttons from 0 to 31 */

	     bb.putInt(axis.value);         /* (current) axis index */

	     bb.putInt(axisabs);      /* absolute axis coordinate */
	     bb.putInt(axisrel);	  /* relative axis movement */
		 bb.putInt(max);
		 bb.putInt(min);
		 
		 // Flipped so the caller can read or put from position 0 up to 72.
		 bb.flip();
		return bb;
	}
	
	 Directfb.DFBEventClass 				clazz;    		 /* event class */
     Directfb.DFBInputEventType 			type;     		 /* input event type */

     int 								device_id;		 /* id of the delivering input device */
     int 								flags;			 /* flags indicate valid fields */
     long 								timestamp;		 /* timestamp of the event itself */

     int 								key_code;      	 /* hardware independent code of the
                                                  			pressed key */
     Directfb_Key.DFBInputDeviceKeyIdentifier 			key_id;			 /* virtual key id */
     Directfb_Key.DFBInputDeviceKeySymbol 				key_symbol;    	 /* symbolic key id, layout dependent */

     Directfb.DFBInputDeviceModifierMask 						modifiers;    	 /* current key modifiers */
     Directfb_Key.DFBInputDeviceLockState								locks;        	 /* current key lock states */

     Directfb.DFBInputDeviceButtonIdentifier 					button;       	 /* button index */
     Directfb.DFBInputDeviceButtonMask 							buttons;      	 /* state of all pressed buttons from 0 to 31 */

     Directfb.DFBInputDeviceAxisIdentifier 						axis;         	 /* (current) axis index */
     int 								axisabs;      	 /* absolute axis coordinate */
     int 								axisrel;	 	 /* relative axis movement */
     
     int max;
     int min;
}
