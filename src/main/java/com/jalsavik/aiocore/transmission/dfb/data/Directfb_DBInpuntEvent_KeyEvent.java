/*
 * Builds a keyboard input event for the parent's 72-byte record: the caller picks the event type,
 * key code, symbol and optional modifiers, and every other field gets a fixed non-null value,
 * because getPacket reads each enum field's value.
 */
package com.jalsavik.aiocore.transmission.dfb.data;

import java.util.Random;

public class Directfb_DBInpuntEvent_KeyEvent extends Directfb_DBInputEvent{
	
	public Directfb_DBInpuntEvent_KeyEvent(Directfb.DFBInputEventType type, int key_code, Directfb_Key.DFBInputDeviceKeySymbol key_symbol, Directfb.DFBInputDeviceModifierMask modifiers)  {
		super();
		// Both checks are needed because getPacket calls type.ordinal() and key_symbol.value.
		if(type == null)
			throw new NullPointerException("argument type can not be null");
		
		if(key_symbol == null)
			throw new NullPointerException("argument key_symbol can not be null");
		
		this.clazz 		= Directfb.DFBEventClass.DFEC_INPUT;
		this.type 		= type;
		this.device_id 	= new Random().nextInt();
		// 0x08 | 0x20 gives 0x28, marking only the key code and symbol as valid.
		this.flags 		= Directfb.DFBInputEventFlags.DIEF_KEYCODE.value | Directfb.DFBInputEventFlags.DIEF_KEYSYMBOL.value;
		this.timestamp 	= System.currentTimeMillis();
		this.key_code 	= key_code;
		this.key_id 	= Directfb_Key.DFBInputDeviceKeyIdentifier.DIKI_KEYDEF_END;
		this.key_symbol = key_symbol;
		
		// When modifiers is null, the field still gets DIMM_META so that serializing works, but
		// DIEF_MODIFIERS stays unset, so flags remain 0x28.
		if(modifiers != null){
			this.modifiers = modifiers;
			this.flags  |= Directfb.DFBInputEventFlags.DIEF_MODIFIERS.value;
		}else{
			this.modifiers  = Directfb.DFBInputDeviceModifierMask.DIMM_META;
		}
		
		this.locks		= Directfb_Key.DFBInputDeviceLockState.DILS_CAPS;
		this.button 	= Directfb.DFBInputDeviceButtonIdentifier.DIBI_FIRST;
		this.buttons	= Directfb.DFBInputDeviceButtonMask.DIBM_RIGHT;
		this.axis 		= Directfb.DFBInputDeviceAxisIdentifier.DIAI_FIRST;
		this.axisabs 	= 0;
		this.axisrel 	= 0;
		this.max 		= 0;
		this.min 		= 0;
	}

}
