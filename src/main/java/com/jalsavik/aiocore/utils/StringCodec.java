/*
 * Decodes raw bytes into a Java string, using the charset that a shared detector guesses from the
 * content, or UTF-8 when it cannot tell.
 */
package com.jalsavik.aiocore.utils;

import java.io.UnsupportedEncodingException;

import org.mozilla.universalchardet.UniversalDetector;

public class StringCodec {
	private static UniversalDetector detector = new UniversalDetector(null);
	
	/**
	 * Synchronized because every call feeds the one static detector and must reset it before the
	 * next caller.
	 */
	static public synchronized String decodeToUTF8(byte[] in){		
		detector.handleData(in, 0, in.length);
		detector.dataEnd();
		String encoding = detector.getDetectedCharset();
		detector.reset();		
		try {
			String result;
			if(encoding!=null){
				result = new String(in, encoding);		
			}else{
				result = new String(in, "UTF-8");		
			}
			return result;
		} catch (UnsupportedEncodingException e) {
			return new String(in);
		}		
	}
}
