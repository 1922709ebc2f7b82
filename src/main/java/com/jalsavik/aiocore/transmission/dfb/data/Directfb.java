package com.jalsavik.aiocore.transmission.dfb.data;

/**
 * Java mirrors of DirectFB input event enums, used to build the 72-byte event struct sent over the
 * wire.
 */
public class Directfb {
	
	/**
	 * The value of each constant is what gets written as the event class int.
	 */
	enum DFBEventClass {
		DFEC_NONE				(0x00000000),
		DFEC_INPUT				(0x00000001),
		DFEC_WINDOW				(0x00000002),
		DFEC_USER				(0x00000003),
		DFEC_UNIVERSAL			(0x00000004),
		DFEC_VIDEOPROVIDER	  	(0x00000005);
		
		public final int value;
		private DFBEventClass(int value){
			this.value = value;
		}
	}
	
	/**
	 * Only ordinal() of this enum is serialised, so the declaration order is the wire value:
	 * DIET_UNKNOWN is 0 and DIET_AXISMOTION is 5. Reordering or inserting constants changes the
	 * encoded type.
	 */
	enum DFBInputEventType 
	{
	     DIET_UNKNOWN,        /* unknown input event class */
	     DIET_KEYPRESS,       /* key input */
	     DIET_KEYRELEASE,     /* key input */
	     DIET_BUTTONPRESS,    /* mouse/joystick button input */
	     DIET_BUTTONRELEASE,  /* mouse/joystick button input */
	     DIET_AXISMOTION      /* mouse/joystick axis input */
	}
	
	
	/**
	 * Single-bit flags that are ORed into the event's flags int. Each bit marks which event fields
	 * the receiver may trust.
	 */
	enum DFBInputEventFlags
	{
     /* meaning of event fields */
     DIEF_NONE           (0x00000000),   /* no hints available */
     DIEF_TIMESTAMP      (0x00000001),   /* the timestamp is available and valid */
     DIEF_AXISABS        (0x00000002),   /* absolute axis coordinate is available */
     DIEF_AXISREL        (0x00000004),   /* relative axis movement is available */
     DIEF_KEYCODE        (0x00000008),   /* keyboard hardware code is available */
     DIEF_KEYID          (0x00000010),   /* virtual keyboard key identifier is available */
     DIEF_KEYSYMBOL      (0x00000020),   /* layout dependent key symbol is available */
     DIEF_MODIFIERS      (0x00000040),   /* key event contains valid modifier information */
     DIEF_LOCKS          (0x00000080),   /* key event contains valid lock key information */
     DIEF_BUTTONS        (0x00000100),   /* hardware button state is available */
     DIEF_GLOBAL         (0x00000200),   /* no window aquired/X11/SDL, ... used (linuxinput/directx driver) */
     DIEF_REPEAT         (0x00000400),   /* a repeated event */
     DIEF_FOLLOW         (0x00000800),   /* events while input device grabbed */
	
    DIEF_MIN            (0x00001000),    /* axis min is available (powermate) */
    DIEF_MAX            (0x00002000)     /* axis max is available (powermate) */

	; 
		
		/**
		 * This is the bit value, not the ordinal. Combine the values with | and don't use the enum
		 * constants directly.
		 */
		public final int value;
		private DFBInputEventFlags(int value){
			this.value = value;
		}
	}

	 /**
	  * Each mask is one bit, shifted by the matching modifier identifier's value. The shift only
	  * yields a single distinct bit while that value stays in 0..31.
	  */
	 enum DFBInputDeviceModifierMask
	 {
	      DIMM_SHIFT	(1 << Directfb_Key.DFBInputDeviceModifierKeyIdentifier.DIMKI_SHIFT.value),
	      DIMM_CONTROL	(1 << Directfb_Key.DFBInputDeviceModifierKeyIdentifier.DIMKI_CONTROL.value),
	      DIMM_ALT		(1 << Directfb_Key.DFBInputDeviceModifierKeyIdentifier.DIMKI_ALT.value),
	      DIMM_ALTGR	(1 << Directfb_Key.DFBInputDeviceModifierKeyIdentifier.DIMKI_ALTGR.value),
	      DIMM_META			(1 << Directfb_Key.DFBInputDeviceModifierKeyIdentifier.DIMKI_META .value),
	      DIMM_SUPER		(1 << Directfb_Key.DFBInputDeviceModifierKeyIdentifier.DIMKI_SUPER.value),
	      DIMM_HYPER		(1 << Directfb_Key.DFBInputDeviceModifierKeyIdentifier.DIMKI_HYPER .value);

	     
		
		public final int value;
		private DFBInputDeviceModifierMask(int value){
			this.value = value;
		}
		
		/**
		 * Matches only exact single-mask values. A combination such as shift plus control, or any
		 * unknown int, returns null.
		 */
		public static final DFBInputDeviceModifierMask getMask(int value){
			for (DFBInputDeviceModifierMask ele :  DFBInputDeviceModifierMask.values()) {
				if(value == ele.value)
					return ele;
			}
			return null;
		}
		
	}

	 enum DFBInputDeviceButtonIdentifier
 {
     DIBI_LEFT	(0x00),
     DIBI_RIGHT	(0x01),
     DIBI_MIDDLE(0x02),
       
     /**
      * Has the same value 0 as DIBI_LEFT but is a separate constant. Compare these by value, not
      * by identity.
      */
     DIBI_FIRST (DIBI_LEFT.value),
     /**
      * Button indices range from 0 to 31 (0x1f), which matches the 32-bit buttons state.
      */
     DIBI_LAST	(0x1f)
;	     
		
		public final int value;
		private DFBInputDeviceButtonIdentifier(int value){
			this.value = value;
		}
	}

	 /**
	  * Bit per button, 1 shifted by the button index: left is bit 0, right is bit 1, middle is bit
	  * 2.
	  */
	 enum DFBInputDeviceButtonMask
{
     DIBM_LEFT	(0x00000001),
     DIBM_RIGHT	(0x00000002),
     DIBM_MIDDLE(0x00000004)
;		
		public final int value;
		
		private DFBInputDeviceButtonMask(int value){
			this.value = value;
		}

}

 enum DFBInputDeviceAxisIdentifier
{
     DIAI_X		(0x00),
     DIAI_Y		(0x01),

     DIAI_Z		(0x02),
    
     /**
      * DIAI_FIRST and DIAI_X are both 0. Axis indices run from 0 to 0x1f.
      */
     DIAI_FIRST	(0x00),

     DIAI_LAST	(0x1f)
;	     
		
		public final int value;
		private DFBInputDeviceAxisIdentifier(int value){
			this.value = value;
		}
	}

		
}
