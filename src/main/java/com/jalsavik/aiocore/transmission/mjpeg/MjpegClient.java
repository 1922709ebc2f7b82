/*
 * Contract for reading the next MJPEG frame from a stream as raw bytes.
 */
package com.jalsavik.aiocore.transmission.mjpeg;

import java.io.IOException;

public interface MjpegClient {
	
	public byte[] readMjpegFrameByte()  throws IOException ;	

}
