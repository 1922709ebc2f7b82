/*
 * Turns remote-control key reports and activity requests into DirectFB key events. Key down and up
 * calls map a source, system and command through TranslateKey to a key symbol, while activity
 * requests choose a fixed hotkey symbol for each activity. Every path ends in a builder that packs
 * source, system and command into one 32-bit key code and wraps it, with an optional modifier, in
 * a new key event. The Ex variants differ only by adding the DIMM_HYPER modifier, and nothing is
 * stored between calls.
 */
package com.jalsavik.aiocore.transmission.dfb.data;

import com.jalsavik.aiocore.transmission.dfb.data.Directfb.DFBInputDeviceModifierMask;
import com.jalsavik.aiocore.transmission.dfb.data.Directfb.DFBInputEventType;
import com.jalsavik.aiocore.transmission.dfb.data.Directfb_Key.DFBInputDeviceKeySymbol;

public class JSlibrc_client {

	/**
	 * Activities a caller can request; the activity argument indexes this list by ordinal, so
	 * reordering the constants changes what each number means. Only eight of them map to a hotkey,
	 * and the rest give null.
	 */
	enum amLib_EnumActivityId
	{
		amLib_ACT_HomeScreen,
		amLib_ACT_NetTV,
		amLib_ACT_BrowseUSB,
		amLib_ACT_BrowseDLNA,
		amLib_ACT_WatchTV,
		amLib_ACT_WatchSatellite,
		amLib_ACT_WatchExt,
		amLib_ACT_MultiApp,
		amLib_ACT_VideoStore,
		amLib_ACT_Dfu,
		amLib_ACT_Teletext,
		amLib_ACT_Epg,
		amLib_ACT_Esticker,
		amLib_ACT_Mhp,
		amLib_ACT_Upgrade,
		amLib_ACT_LoadingAnimation,
		amLib_ACT_Widgets,
		amLib_ACT_RemoteApp
	}
	
	/**
	 * The ordinal (Toggle 0, Start 1, Stop 2, StartNoFocus 3) is taken from the mode argument and
	 * sent as the command field of the hotkey event.
	 */
	enum amLib_EnumActivation
	{
		amLib_ACT_Toggle,
		
	    amLib_ACT_Start,
		
		amLib_ACT_Stop,
		
		amLib_ACT_StartNoFocus
	}

	/**
	 * The ordinal becomes the source field of the media hotkey, so USB is 0 and Network is 1
	 * before the hotkey mask is applied.
	 */
	enum EnumMediaStart 
	{
		MEDIA_USB,
		MEDIA_Network,
		MEDIA_Scenea,
		MEDIA_DRM
	}
	
	/**
	 * Bit 5 of the source byte; SendKeyHK ORs it in, so source 0 becomes 32 and source 3 becomes
	 * 35.
	 */
	private final static int NOTRCSOURCEMASK=(1<<5);
	
	/**
	 * TranslateKey uses source 2 for the RC5 tables and 3 for the RC6 table; any other source gets
	 * the fallback symbol.
	 */
	private final static int keySourceRc5 = 2;
	
	private final static int keySourceRc6 = 3;
	
	private final static DFBInputDeviceKeySymbol HK_HOMESCREEN    = DFBInputDeviceKeySymbol.DIKS_CUSTOM36;
	private final static DFBInputDeviceKeySymbol HK_MEDIA	      = DFBInputDeviceKeySymbol.DIKS_CUSTOM20;
	private final static DFBInputDeviceKeySymbol HK_TELETEXT	  = DFBInputDeviceKeySymbol.DIKS_CUSTOM17;
	private final static DFBInputDeviceKeySymbol HK_HTML		  = DFBInputDeviceKeySymbol.DIKS_CUSTOM19;
	private final static DFBInputDeviceKeySymbol HK_DFU			  = DFBInputDeviceKeySymbol.DIKS_CUSTOM49;
	private final static DFBInputDeviceKeySymbol HK_REMOTEAPP     = DFBInputDeviceKeySymbol.DIKS_CUSTOM97;

	/**
	 * Builds a press event with no modifier, carrying the translated symbol together with the raw
	 * source, system and command packed into the key code.
	 */
	public static final Directfb_DBInputEvent jslibrc_KeyDown(int src, int sys, int cmd)
	{
		DFBInputDeviceKeySymbol keyname=TranslateKey(src, sys, cmd);
		if(keyname!=null)
			return SendKeyDown(keyname,src,sys,cmd,null);
		else
			return null;
	}
	
	/**
	 * Built from the same translation as jslibrc_KeyDown, so a press and its release carry the
	 * same symbol and key code.
	 */
	public static final Directfb_DBInputEvent jslibrc_KeyUp(int src, int sys, int cmd)
	{
		DFBInputDeviceKeySymbol keyname=TranslateKey(src,sys,cmd);
		if (keyname!=null)//key could be translated
		{		 
			return SendKeyUp(keyname,src,sys,cmd,null);
		}
		else
			return null;
	}
	/**
	 * Both arguments index enum ordinals directly, so a negative or too large value throws
	 * ArrayIndexOutOfBoundsException. Example: activity 4 (WatchTV) with mode 1 (Start) sends
	 * DIKS_TUNER with source 3, which the mask turns into 35, and command 1.
	 */
	public static final Directfb_DBInputEvent jslibrc_RequestActivity(int _activity, int _mode, int cookie)
	{
		amLib_EnumActivityId activityId=amLib_EnumActivityId.values()[_activity];
		amLib_EnumActivation activation=amLib_EnumActivation.values()[_mode];
		
		if((activityId!=null)&&(activation!=null))
		{
			switch(activityId)
			{
			case amLib_ACT_HomeScreen:			 
				return SendKeyHK(HK_HOMESCREEN,0,0,activation.ordinal(),null); 
			case amLib_ACT_WatchTV:			
				return SendKeyHK(DFBInputDeviceKeySymbol.DIKS_TUNER,3,0,activation.ordinal(),null);
			case amLib_ACT_BrowseUSB:
				// USB and DLNA browsing share one hotkey, and only the source field, 0 or 1, tells
				// them apart.
				return SendKeyHK(HK_MEDIA, EnumMediaStart.MEDIA_USB.ordinal(), 0, activation.ordinal(),null);
			case amLib_ACT_BrowseDLNA:
				return SendKeyHK(HK_MEDIA, EnumMediaStart.MEDIA_Network.ordinal(), 0, activation.ordinal(),null);
			case amLib_ACT_NetTV:
				return SendKeyHK(HK_HTML,0,0,activation.ordinal(), null); 
			case amLib_ACT_Dfu:
				return SendKeyHK(HK_DFU,0,0,activation.ordinal(), null); 
			case amLib_ACT_RemoteApp:
				return SendKeyHK(HK_REMOTEAPP,0,0,activation.ordinal(), null);
			case amLib_ACT_Teletext:
				return SendKeyHK(HK_TELETEXT,0,0,activation.ordinal(), null);
			default:
				return null; 

			}
		}
		else
			return null; 

	}

	/**
	 * Same as jslibrc_KeyDown, but the event carries DIMM_HYPER as its modifier.
	 */
	public static final Directfb_DBInputEvent jslibrc_KeyDownEx(int src, int sys, int cmd)
	{
		DFBInputDeviceKeySymbol keyname=TranslateKey(src, sys, cmd);
		if(keyname!=null)
			return SendKeyDown(keyname,src,sys,cmd,DFBInputDeviceModifierMask.DIMM_HYPER);
		else
			return null;
	}

	public static final Directfb_DBInputEvent jslibrc_KeyUpEx(int src, int sys, int cmd)
	{
		DFBInputDeviceKeySymbol keyname=TranslateKey(src,sys,cmd);
		if (keyname!=null)//key could be translated
		{		
			return SendKeyUp(keyname,src,sys,cmd,DFBInputDeviceModifierMask.DIMM_HYPER);
		}
		else
			return null;
	}

	/**
	 * Same mapping as jslibrc_RequestActivity, with DIMM_HYPER added to each event.
	 */
	public static final Directfb_DBInputEvent jslibrc_RequestActivityEx(int _activity, int _mode, int cookie)
	{
		amLib_EnumActivityId activityId=amLib_EnumActivityId.values()[_activity];
		amLib_EnumActivation activation=amLib_EnumActivation.values()[_mode];
		if((activityId!=null)&&(activation!=null))
		{
			switch(activityId)
			{
			case amLib_ACT_HomeScreen:
				return SendKeyHK(HK_HOMESCREEN,0,0,activation.ordinal(),DFBInputDeviceModifierMask.DIMM_HYPER); 
			case amLib_ACT_WatchTV:			
				return SendKeyHK(DFBInputDeviceKeySymbol.DIKS_TUNER,3,0,activation.ordinal(),DFBInputDeviceModifierMask.DIMM_HYPER);
			case amLib_ACT_BrowseUSB:
				return SendKeyHK(HK_MEDIA,EnumMediaStart.MEDIA_USB.ordinal(),0,activation.ordinal(),DFBInputDeviceModifierMask.DIMM_HYPER);
			case amLib_ACT_BrowseDLNA:
				return SendKeyHK(HK_MEDIA,EnumMediaStart.MEDIA_Network.ordinal(),0,activation.ordinal(),DFBInputDeviceModifierMask.DIMM_HYPER);
			case amLib_ACT_NetTV:
				return SendKeyHK(HK_HTML,0,0,activation.ordinal(),DFBInputDeviceModifierMask.DIMM_HYPER); 
			case amLib_ACT_Dfu:
				return SendKeyHK(HK_DFU,0,0,activation.ordinal(),DFBInputDeviceModifierMask.DIMM_HYPER); 
			case amLib_ACT_Teletext:
				return SendKeyHK(HK_TELETEXT,0,0,activation.ordinal(),DFBInputDeviceModifierMask.DIMM_HYPER); 
			case amLib_ACT_RemoteApp:
				return SendKeyHK(HK_REMOTEAPP,0,0,activation.ordinal(),DFBInputDeviceModifierMask.DIMM_HYPER);
			default:
				return null; 

			}
		}
		else
			return null; 

	}

	private static final Directfb_DBInputEvent SendKeyDown(DFBInputDeviceKeySymbol keyname, int src, int sys, int cmd, DFBInputDeviceModifierMask modifier)
	{
		// The source goes in bits 24-31, the system in 16-23 and the command in the low 16 bits,
		// each masked so a wide value cannot spill into its neighbour. Example: source 3, system
		// 0, command 12 gives 0x0300000C.
		int key_code = ((src & 0xFF) << 24) |
				((sys & 0xFF) << 16) |
				((cmd & 0xFFFF));

		return new Directfb_DBInpuntEvent_KeyEvent(DFBInputEventType.DIET_KEYPRESS,key_code,keyname,modifier);
	}

	private static final Directfb_DBInputEvent SendKeyUp(DFBInputDeviceKeySymbol keyname, int src, int sys, int cmd, DFBInputDeviceModifierMask modifier)
	{
		int key_code = ((src & 0xFF) << 24) |
				((sys & 0xFF) << 16) |
				((cmd & 0xFFFF));

		return new Directfb_DBInpuntEvent_KeyEvent(DFBInputEventType.DIET_KEYRELEASE,key_code,keyname,modifier);
	}

	/**
	 * Hotkey events are always presses, and the activation mode travels in the command field.
	 */
	private static final Directfb_DBInputEvent SendKeyHK(DFBInputDeviceKeySymbol keyname, int src, int sys, int cmd, DFBInputDeviceModifierMask modifier)
	{
		// Setting bit 5 keeps hotkey codes apart from codes that SendKeyDown builds from the same
		// raw source.
		src|=NOTRCSOURCEMASK;
		int key_code = ((src & 0xFF) << 24) |
				((sys & 0xFF) << 16) |
				((cmd & 0xFFFF));

		return new Directfb_DBInpuntEvent_KeyEvent(DFBInputEventType.DIET_KEYPRESS,key_code,keyname,modifier);
	}

	/**
	 * Picks a table by source and system: RC6 accepts any system below 2, and RC5 has separate
	 * tables for systems 0 and 3. The command must be a valid index, and no match, an out-of-range
	 * command or a null entry all fall back to DIKS_CUSTOM31, so the result is never null.
	 */
	private static final DFBInputDeviceKeySymbol TranslateKey(int source,int system, int command)
	{
		DFBInputDeviceKeySymbol ret = null;
		switch(source) {
		case keySourceRc6:
			if ((system < 2 ) && (command >= 0 ) && (command < DFBInputDeviceKeySymbol.Rc6TranslateTable.length)){
				ret = DFBInputDeviceKeySymbol.Rc6TranslateTable[command];
			}
			break;
		case keySourceRc5:
			if ((system == 0 ) && (command >= 0 ) && (command < DFBInputDeviceKeySymbol.Rc5Sys0TranslateTable.length)){
				ret = DFBInputDeviceKeySymbol.Rc5Sys0TranslateTable[command];
			}
			else if ((system == 3 ) && (command >= 0 ) && (command < DFBInputDeviceKeySymbol.Rc5Sys3TranslateTable.length))
			{
				ret = DFBInputDeviceKeySymbol.Rc5Sys3TranslateTable[command];
			}
			break;
		}
		if(ret == null)
		{
			ret = DFBInputDeviceKeySymbol.DIKS_CUSTOM31;
			System.out.println("Key could not be translated, passing DFB_RAW_KEY instead!\n");
		}

		return ret;
	}
}
