/*
 * Checks that MjpegClientImpl, given a multipart part whose headers carry no Content-Length, reads
 * the frame from its start marker through its end marker and returns exactly those bytes.
 */
package com.jalsavik.aiocore.transmission.mjpeg;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

public class MjpegClientImplTest {

	/**
	 * JPEG-shaped frame: FF D8 start-of-image marker, two payload bytes, then the FF D9
	 * end-of-image marker.
	 */
	private static final byte[] FRAME = { (byte) 0xFF, (byte) 0xD8, 1, 2, (byte) 0xFF, (byte) 0xD9 };

	@Test
	public void measuresAFrameWithoutLengthUpToItsEndMarker() throws IOException {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		stream.writeBytes("--frame\r\nContent-Type: image/jpeg\r\n\r\n".getBytes());
		stream.writeBytes(FRAME);
		assertArrayEquals(FRAME, new MjpegClientImpl(new ByteArrayInputStream(stream.toByteArray())).readMjpegFrameByte());
	}
}
