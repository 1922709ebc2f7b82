package com.jalsavik.aiocore.transmission.mjpeg;

import com.jalsavik.aiocore.logger.Logger;
import com.jalsavik.aiocore.transmission.http.HttpClient;
import com.jalsavik.aiocore.utils.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Properties;

/**
 * Reads JPEG frames from an MJPEG HTTP body. Each frame is a text header followed by image data
 * that starts with the SOI marker.
 */
public class MjpegClientImpl extends DataInputStream implements MjpegClient	{
	private static Logger logger;
	
	/** The soi marker. */
	private final byte[] SOI_MARKER = { (byte) 0xFF, (byte) 0xD8 }; // start of image
	
	/** The eof marker. */
	private final byte[] EOF_MARKER = { (byte) 0xFF, (byte) 0xD9 }; // end of file

	private final String CONTENT_LENGTH = "Content-Length"; //$NON-NLS-1$
	
	private final static int HEADER_MAX_LENGTH = 100;
	/**
	 * This is 40100 bytes. It bounds the marker search, the mark limit and the read buffer, so a
	 * header longer than this gives "No frame start found".
	 */
	private final static int FRAME_MAX_LENGTH = 40000 + HEADER_MAX_LENGTH;
	
	private int mContentLength = -1;

	
	/**
	 * Throws NullPointerException for a null httpClient. Returns null on an IOException or a
	 * status above 400. Both timeouts are 4000 ms.
	 */
	public static MjpegClientImpl read(String uri, String usr, String psw, HttpClient httpClient) {
		if (httpClient == null) {
			NullPointerException e = new NullPointerException("argument httpClient is null");
			e.fillInStackTrace();
			throw e;
		}
		int responseCode = 404;
		InputStream in = null;

		try {
			httpClient.setUrl(uri);
			httpClient.setHttpConnTimeout(4000);
			httpClient.setHttpReadTimeout(4000);
			httpClient.setRequestMethod(HttpClient.HttpRequestType.GET);
			httpClient.setUsrPsw(usr, psw, false);
			httpClient.sendRequest(null);
			
			responseCode = httpClient.getResponseCode();
			if (responseCode > 400) {
				return null;
			} else {
				in = httpClient.getResponseInputStream();
			}
		} catch (IOException ie) {
			if (logger != null) {
				logger.error("Can not get http response", ie);
			}
			
			return null;
		}
		
		return new MjpegClientImpl(in);
	}

	/**
	 * Uses HttpURLConnection directly and returns null on any failure, from URL parsing to getting
	 * the response. Only the read timeout is set.
	 */
	public static MjpegClientImpl read(String uri, String usr, String psw) {
		int responseCode = 404;
		HttpURLConnection urlConn = null;
		URL getUrl = null;
		InputStream in = null;
		try {
			getUrl = new URL(uri);
		} catch (MalformedURLException mie) {
			if (logger != null) {
				logger.error("Malformed URL", mie);
			}
			
			return null;
		}

		try {
			urlConn = (HttpURLConnection) getUrl.openConnection();
		} catch (IOException ie) {
			if (logger != null) {
				logger.error("Can not open http connection", ie);
			}
			
			return null;
		}

		try {
			urlConn.setRequestMethod("GET");
			urlConn.setReadTimeout(4000);
			urlConn.setDoInput(true);
			urlConn.setDoOutput(false);

			// Basic authentication is added only when both usr and psw are non-null.
			if (usr != null && psw != null) {
				String strAuth = usr + ":" + psw;
				urlConn.addRequestProperty("Authorization", "Basic " + Base64.encodeToString(strAuth.getBytes("UTF-8"), false));
			}

		} catch (Exception ie) {
			if (logger != null) {
				logger.error("Can not set http property", ie);
			}
			
			return null;
		}

		try {
			urlConn.connect();
		} catch (IOException ie) {
			if (logger != null) {
				logger.error("Can not connect to http resource", ie);
			}
			
			return null;
		}

		try {
			responseCode = urlConn.getResponseCode();
			if (responseCode > 400) {
				return null;
			} else {
				in = urlConn.getInputStream();
			}
		} catch (SocketTimeoutException te) {
			if (logger != null) {
				logger.error("Http timeout", te);
			}
			
			return null;
		} catch (IOException ie) {
			if (logger != null) {
				logger.error("Can not get http response", ie);
			}
			
			return null;
		}
		
		return new MjpegClientImpl(in);
	}
	
	public void setLogger(Logger logger) {
	}
	
	public MjpegClientImpl(InputStream in) {
		// The buffer is as large as the mark limit, so reset in readMjpegFrameByte can rewind over
		// a whole search.
		super(new BufferedInputStream(in, FRAME_MAX_LENGTH));
	}
	
	/**
	 * Retrieves the position of the end of the next sequence of bytes.
	 * 
	 * @param in_stream
	 *            The input stream
	 * @param sequence
	 *            The sequence of bytes to be found
	 * @return the end of the requested sequence, or -1 if it is not found
	 *         within the maximum frame length.
	 * @throws IOException 
	 *             if stream cannot be read.
	 */
	private int getEndOfSeqeunce(DataInputStream in_stream, byte[] sequence)
			throws IOException {
		int seqIndex = 0;
		byte c;
		// Consumes bytes while searching and returns the count read through the last sequence
		// byte. For example, 0x41 0xFF 0xD8 searched for SOI gives 3. A stream that ends first
		// raises EOFException.
		for (int i = 0; i < FRAME_MAX_LENGTH; i++) {
			c = (byte) in_stream.readUnsignedByte();
			if (c == sequence[seqIndex]) {
				seqIndex++;
				if (seqIndex == sequence.length)
					return i + 1;
			} else
				seqIndex = 0;
		}
		return -1;
	}

	/**
	 * Retrieves the position of the beginning of the next sequence of bytes.
	 * 
	 * @param in_stream
	 *            The input stream
	 * @param sequence
	 *            The sequence of bytes to be found
	 * @return the beginning of the requested sequence, or -1 if it is not found.
	 * @throws IOException 
	 *             if stream cannot be read.
	 */
	private int getStartOfSequence(DataInputStream in_stream, byte[] sequence)
			throws IOException {
		int end = getEndOfSeqeunce(in_stream, sequence);
		// In the example above, 3 - 2 = 1 header byte precedes SOI.
		return (end < 0) ? (-1) : (end - sequence.length);
	}
	
	/**
	 * Parses the Content-Length value out of the frame header.
	 * 
	 * @param headerBytes
	 *            the byte array containing the header data
	 * @return the content length given in the header
	 * @exception IOException
	 *                if the header cannot be read
	 * @exception NumberFormatException
	 *                if the header has no valid Content-Length
	 */
	private int parseContentLength(byte[] headerBytes) throws IOException, NumberFormatException {
		ByteArrayInputStream headerIn = new ByteArrayInputStream(headerBytes);
		Properties props = new Properties();
		// Properties treats ':' as a key separator, so "Content-Length: 1234" yields "1234". A
		// missing entry makes parseInt throw NumberFormatException.
		props.load(headerIn);
		return Integer.parseInt(props.getProperty(CONTENT_LENGTH));
	}
	
	public byte[] readMjpegFrameByte()  throws IOException {
		// The search consumes bytes, and mark and reset rewind them so the header can be read
		// again.
		this.mark(FRAME_MAX_LENGTH);/// mark(int readAheadLimit)
		int headerLen = getStartOfSequence(this, SOI_MARKER);
		this.reset();
		if (headerLen < 0) {
			throw new IOException("No frame start found");
		}
		byte[] header = new byte[headerLen];
		this.readFully(header);
		try {
			mContentLength = parseContentLength(header);
		} catch (NumberFormatException nfe) {
			// no usable Content-Length: measure the frame up to the end marker
			mContentLength = getEndOfSeqeunce(this, EOF_MARKER);
		}
		
		
		// Either path can give -1. The fallback does so when no end marker appears within
		// FRAME_MAX_LENGTH bytes.
		if (mContentLength < 0) {
			throw new IOException("Invalid frame length: " + mContentLength);
		}
		
		// Rewinds to the mark and skips the header, so both paths resume at SOI. Header plus any
		// fallback search must stay within FRAME_MAX_LENGTH bytes of the mark for reset to
		// succeed.
		this.reset();
		this.skipBytes(headerLen);
		// Bytes after the frame, such as a boundary line, stay in the stream and are skipped by
		// the next SOI search.
		return readFrameData(mContentLength);
	}

	private byte[] readFrameData(int length) throws IOException {
		// Reads exactly length bytes, in chunks of at most FRAME_MAX_LENGTH. For example, 100000
		// bytes take at least three reads of up to 40100. A length of 0 gives an empty array.
		int chunkSize = Math.min(length, FRAME_MAX_LENGTH);
		ByteArrayOutputStream frame = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = length;
		while (remaining > 0) {
			int n = this.read(chunk, 0, Math.min(chunk.length, remaining));
			// If the stream ends before length bytes arrive, this throws EOFException instead of
			// returning a short frame.
			if (n < 0) {
				throw new EOFException();
			}
			frame.write(chunk, 0, n);
			remaining -= n;
		}
		return frame.toByteArray();
	}


}
