/*
 * Implements DfbClient by opening a new TCP connection to port 2323 for each call, running a short
 * request/response exchange and closing the connection. Every exchange first sends a connection
 * request with sequence number 0 and takes the session number from the reply. sendKey and
 * sendKeyEx then send two events, key down and key up, with sequence numbers 1 and 2; the activity
 * methods send one event with sequence 1. Each step waits for its response before the next. A
 * response that fails to parse or carries the wrong sequence number ends the call silently. I/O
 * errors are printed, not thrown, so callers never learn the outcome.
 */
package com.jalsavik.aiocore.transmission.dfb;

import com.jalsavik.aiocore.transmission.dfb.data.Directfb_DBInputEvent;
import com.jalsavik.aiocore.transmission.dfb.data.IDivine_Connection_Req;
import com.jalsavik.aiocore.transmission.dfb.data.IDivine_Connection_Rsp;
import com.jalsavik.aiocore.transmission.dfb.data.IDivine_Event_Req;
import com.jalsavik.aiocore.transmission.dfb.data.IDivine_Event_Rsp;
import com.jalsavik.aiocore.transmission.dfb.data.IDivine_PacketBuilder;
import com.jalsavik.aiocore.transmission.dfb.data.JSlibrc_client;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SocketChannel;

public class DfbClientImpl implements DfbClient {

	/**
	 * TCP port that every call connects to.
	 */
	private static final int DEFAULT_DFB_PROT=2323;
	/**
	 * 1000 ms, used as both the connect timeout and the socket read timeout.
	 */
	private static final int DEFAULT_TIMEOUT=1*1000;

	@Override
	public void sendKey(String ipAddress, int rc, int sys, int code) {

		// Null and empty addresses both throw NullPointerException before any socket is opened.
		if(ipAddress==null)
			throw new NullPointerException("argument ipAddress can not be null");
		if(ipAddress.length()<=0)
			throw new NullPointerException("argument ipAddress can not be empty");
			
		// Try-with-resources closes the channel on every path, including exceptions; the explicit
		// close calls before each return close it earlier, and closing again has no further
		// effect.
		try (SocketChannel socketChannel = SocketChannel.open())
		{

			// SO_TIMEOUT affects reads through the socket's InputStream but not reads on the
			// SocketChannel itself. That is why responses are read through the wrapped stream
			// below, so a silent peer raises a SocketTimeoutException after 1000 ms.
			socketChannel.socket().setSoTimeout(DEFAULT_TIMEOUT);
			socketChannel.socket().connect(new InetSocketAddress(ipAddress, DEFAULT_DFB_PROT), DEFAULT_TIMEOUT);

			InputStream inStream = socketChannel.socket().getInputStream();
			ReadableByteChannel wrappedChannel = Channels.newChannel(inStream);

			int currstSeqNo=0;
			IDivine_Connection_Req connectionReq= IDivine_PacketBuilder.getConnectionReq(currstSeqNo);				
			ByteBuffer buf=connectionReq.getPacket();
			// A single write may send only part of the packet, so writing repeats until the buffer
			// is drained.
			while (buf.hasRemaining())
			{
				socketChannel.write(buf);
			}	

			// The buffer is sized to the exact length of a connection response.
			ByteBuffer readbuf=ByteBuffer.allocate(IDivine_Connection_Rsp.getSize());
			int bytesRead = 0;
			// The wait repeats only while a read returns 0; the first nonzero result ends it and
			// the buffer is passed to parse as it stands.
			while (bytesRead == 0)
			{
				bytesRead = wrappedChannel.read(readbuf);
			}
			// A null parse result abandons the call before any event is sent.
			IDivine_Connection_Rsp rsp=IDivine_Connection_Rsp.parse(readbuf);
			if(rsp==null){
				wrappedChannel.close();
				socketChannel.close();
				return ;
			}
			int seqNo=rsp.getSeqNo(); 
			// The reply must echo the request's sequence number, 0 at this step.
			if(seqNo!=currstSeqNo)
			{
				wrappedChannel.close();
				socketChannel.close();
				return;
			}
			// Every event request on this connection carries the session number from the
			// connection response.
			int sessionNo=rsp.getSessionNo();

			// Sequence number 1 for the key-down event.
			currstSeqNo++;
			Directfb_DBInputEvent event=JSlibrc_client.jslibrc_KeyDown(rc, sys, code);
			IDivine_Event_Req req= IDivine_PacketBuilder.getEventReq(currstSeqNo, sessionNo, event);

			buf=req.getPacket();
			while (buf.hasRemaining())
			{
				socketChannel.write(buf);
			}

			// A fresh buffer is needed because the previous one has been filled by the earlier
			// read.
			readbuf=ByteBuffer.allocate(IDivine_Event_Rsp.getSize());
			bytesRead = 0;
			while (bytesRead == 0)
			{
				bytesRead = wrappedChannel.read(readbuf);
			}
			IDivine_Event_Rsp eventRsp=IDivine_Event_Rsp.parse(readbuf);
			if(eventRsp==null)
			{
				wrappedChannel.close();
				socketChannel.close();
				return ;
			}
			// The key-up event is sent only after the key-down response echoes sequence 1.
			seqNo=eventRsp.getSeqNo();
			if(seqNo!=currstSeqNo)
			{
				wrappedChannel.close();
				socketChannel.close();
				return ;
			}

			// Sequence number 2 for the key-up event.
			currstSeqNo++;
			event=JSlibrc_client.jslibrc_KeyUp(rc, sys, code);
			req= IDivine_PacketBuilder.getEventReq(currstSeqNo, sessionNo, event);

			buf=req.getPacket();
			while (buf.hasRemaining())
			{
				socketChannel.write(buf);
			}

			readbuf=ByteBuffer.allocate(IDivine_Event_Rsp.getSize());
			bytesRead = 0;
			while (bytesRead == 0)
			{
				bytesRead = wrappedChannel.read(readbuf);
			}
			eventRsp=IDivine_Event_Rsp.parse(readbuf);
			if(eventRsp==null)
			{
				wrappedChannel.close();
				socketChannel.close();
				return ;
			}
			seqNo=eventRsp.getSeqNo();
			// The key-up response must echo sequence 2.
			if(seqNo!=currstSeqNo)
			{
				wrappedChannel.close();
				socketChannel.close();
				return ;
			}

			// Normal completion after both events are acknowledged.
			wrappedChannel.close();
			socketChannel.close();
		}
		catch (IOException e) {
			// Connect failures, timeouts and other I/O errors are only printed, and the method
			// returns normally.
			e.printStackTrace();
		}
	}

	/**
	 * Same three-step exchange as sendKey, except that the key-down and key-up events come from
	 * the Ex builders.
	 */
	@Override
	public void sendKeyEx(String ipAddress, int rc, int sys, int code) {

		if(ipAddress==null)
			throw new NullPointerException("argument ipAddress can not be null");
		if(ipAddress.length()<=0)
			throw new NullPointerException("argument ipAddress can not be empty");
		
		try (SocketChannel socketChannel = SocketChannel.open())
		{

			socketChannel.socket().setSoTimeout(DEFAULT_TIMEOUT);
			socketChannel.socket().connect(new InetSocketAddress(ipAddress, DEFAULT_DFB_PROT), DEFAULT_TIMEOUT);

			InputStream inStream = socketChannel.socket().getInputStream();
			ReadableByteChannel wrappedChannel = Channels.newChannel(inStream);

			int currstSeqNo=0;
			IDivine_Connection_Req connectionReq= IDivine_PacketBuilder.getConnectionReq(currstSeqNo);				
			ByteBuffer buf=connectionReq.getPacket();
			while (buf.hasRemaining())
			{
				socketChannel.write(buf);
			}	

			ByteBuffer readbuf=ByteBuffer.allocate(IDivine_Connection_Rsp.getSize());
			int bytesRead = 0;
			while (bytesRead == 0)
			{
				bytesRead = wrappedChannel.read(readbuf);
			}
			IDivine_Connection_Rsp rsp=IDivine_Connection_Rsp.parse(readbuf);
			if(rsp==null){
				wrappedChannel.close();
				socketChannel.close();
				return ;
			}
			int seqNo=rsp.getSeqNo(); 
			if(seqNo!=currstSeqNo)
			{
				wrappedChannel.close();
				socketChannel.close();
				return;
			}
			int sessionNo=rsp.getSessionNo();

			currstSeqNo++;
			// Sequence number 1 for the Ex key-down event.
			Directfb_DBInputEvent event=JSlibrc_client.jslibrc_KeyDownEx(rc, sys, code);
			IDivine_Event_Req req= IDivine_PacketBuilder.getEventReq(currstSeqNo, sessionNo, event);

			buf=req.getPacket();
			while (buf.hasRemaining())
			{
				socketChannel.write(buf);
			}

			readbuf=ByteBuffer.allocate(IDivine_Event_Rsp.getSize());
			bytesRead = 0;
			while (bytesRead == 0)
			{
				bytesRead = wrappedChannel.read(readbuf);
			}
			IDivine_Event_Rsp eventRsp=IDivine_Event_Rsp.parse(readbuf);
			if(eventRsp==null)
			{
				wrappedChannel.close();
				socketChannel.close();
				return ;
			}
			seqNo=eventRsp.getSeqNo();
			if(seqNo!=currstSeqNo)
			{
				wrappedChannel.close();
				socketChannel.close();
				return ;
			}

			currstSeqNo++;
			// Sequence number 2 for the Ex key-up event, sent only after the key-down response is
			// matched.
			event=JSlibrc_client.jslibrc_KeyUpEx(rc, sys, code);
			req= IDivine_PacketBuilder.getEventReq(currstSeqNo, sessionNo, event);

			buf=req.getPacket();
			while (buf.hasRemaining())
			{
				socketChannel.write(buf);
			}

			readbuf=ByteBuffer.allocate(IDivine_Event_Rsp.getSize());
			bytesRead = 0;
			while (bytesRead == 0)
			{
				bytesRead = wrappedChannel.read(readbuf);
			}
			eventRsp=IDivine_Event_Rsp.parse(readbuf);
			if(eventRsp==null)
			{
				wrappedChannel.close();
				socketChannel.close();
				return ;
			}
			seqNo=eventRsp.getSeqNo();
			if(seqNo!=currstSeqNo)
			{
				wrappedChannel.close();
				socketChannel.close();
				return ;
			}

			wrappedChannel.close();
			socketChannel.close();
		}
		catch (IOException e) {
			// I/O errors are printed and swallowed, as in sendKey.
			e.printStackTrace();
		}

	}

	/**
	 * Connects and opens a session the same way as sendKey, then sends a single activity event
	 * with sequence 1 and waits for its response.
	 */
	@Override
	public void requestActivity(String ipAddress, int act, int mode, int cookie) {
		if(ipAddress==null)
			throw new NullPointerException("argument ipAddress can not be null");
		if(ipAddress.length()<=0)
			throw new NullPointerException("argument ipAddress can not be empty");
		
		try (SocketChannel socketChannel = SocketChannel.open())
		{

			socketChannel.socket().setSoTimeout(DEFAULT_TIMEOUT);
			socketChannel.socket().connect(new InetSocketAddress(ipAddress, DEFAULT_DFB_PROT), DEFAULT_TIMEOUT);

			InputStream inStream = socketChannel.socket().getInputStream();
			ReadableByteChannel wrappedChannel = Channels.newChannel(inStream);

			int currstSeqNo=0;
			IDivine_Connection_Req connectionReq= IDivine_PacketBuilder.getConnectionReq(currstSeqNo);				
			ByteBuffer buf=connectionReq.getPacket();
			while (buf.hasRemaining())
			{
				socketChannel.write(buf);
			}	

			ByteBuffer readbuf=ByteBuffer.allocate(IDivine_Connection_Rsp.getSize());
			int bytesRead = 0;
			while (bytesRead == 0)
			{
				bytesRead = wrappedChannel.read(readbuf);
			}
			IDivine_Connection_Rsp rsp=IDivine_Connection_Rsp.parse(readbuf);
			if(rsp==null){
				wrappedChannel.close();
				socketChannel.close();
				return ;
			}
			int seqNo=rsp.getSeqNo(); 
			if(seqNo!=currstSeqNo)
			{
				wrappedChannel.close();
				socketChannel.close();
				return;
			}
			int sessionNo=rsp.getSessionNo();

			currstSeqNo++;
			// The event is built from act, mode and cookie and sent on the session from the
			// connection response.
			Directfb_DBInputEvent event=JSlibrc_client.jslibrc_RequestActivity(act, mode, cookie);
			IDivine_Event_Req req= IDivine_PacketBuilder.getEventReq(currstSeqNo, sessionNo, event);

			buf=req.getPacket();
			while (buf.hasRemaining())
			{
				socketChannel.write(buf);
			}

			readbuf=ByteBuffer.allocate(IDivine_Event_Rsp.getSize());
			bytesRead = 0;
			while (bytesRead == 0)
			{
				bytesRead = wrappedChannel.read(readbuf);
			}
			IDivine_Event_Rsp eventRsp=IDivine_Event_Rsp.parse(readbuf);
			if(eventRsp==null)
			{
				wrappedChannel.close();
				socketChannel.close();
				return ;
			}
			// The call ends once the single event response echoes sequence 1; there is no second
			// event.
			seqNo=eventRsp.getSeqNo();
			if(seqNo!=currstSeqNo)
			{
				wrappedChannel.close();
				socketChannel.close();
				return ;
			}

			wrappedChannel.close();
			socketChannel.close();
		}
		catch (IOException e) {
			// I/O errors are printed and swallowed, so the caller cannot tell whether the request
			// arrived.
			e.printStackTrace();
		}
	}

	/**
	 * Same single-event exchange as requestActivity, but the event comes from the Ex activity
	 * builder.
	 */
	@Override
	public void requestActivityEx(String ipAddress, int act, int mode, int cookie) {
		if(ipAddress==null)
			throw new NullPointerException("argument ipAddress can not be null");
		if(ipAddress.length()<=0)
			throw new NullPointerException("argument ipAddress can not be empty");
		
		try (SocketChannel socketChannel = SocketChannel.open())
		{

			socketChannel.socket().setSoTimeout(DEFAULT_TIMEOUT);
			socketChannel.socket().connect(new InetSocketAddress(ipAddress, DEFAULT_DFB_PROT), DEFAULT_TIMEOUT);

			InputStream inStream = socketChannel.socket().getInputStream();
			ReadableByteChannel wrappedChannel = Channels.newChannel(inStream);

			int currstSeqNo=0;
			IDivine_Connection_Req connectionReq= IDivine_PacketBuilder.getConnectionReq(currstSeqNo);				
			ByteBuffer buf=connectionReq.getPacket();
			while (buf.hasRemaining())
			{
				socketChannel.write(buf);
			}	

			ByteBuffer readbuf=ByteBuffer.allocate(IDivine_Connection_Rsp.getSize());
			int bytesRead = 0;
			while (bytesRead == 0)
			{
				bytesRead = wrappedChannel.read(readbuf);
			}
			IDivine_Connection_Rsp rsp=IDivine_Connection_Rsp.parse(readbuf);
			if(rsp==null){
				wrappedChannel.close();
				socketChannel.close();
				return ;
			}
			int seqNo=rsp.getSeqNo(); 
			if(seqNo!=currstSeqNo)
			{
				wrappedChannel.close();
				socketChannel.close();
				return;
			}
			int sessionNo=rsp.getSessionNo();

			currstSeqNo++;
			// Sequence number 1, the only event sent on this session.
			Directfb_DBInputEvent event=JSlibrc_client.jslibrc_RequestActivityEx(act, mode, cookie);
			IDivine_Event_Req req= IDivine_PacketBuilder.getEventReq(currstSeqNo, sessionNo, event);

			buf=req.getPacket();
			while (buf.hasRemaining())
			{
				socketChannel.write(buf);
			}

			readbuf=ByteBuffer.allocate(IDivine_Event_Rsp.getSize());
			bytesRead = 0;
			while (bytesRead == 0)
			{
				bytesRead = wrappedChannel.read(readbuf);
			}
			IDivine_Event_Rsp eventRsp=IDivine_Event_Rsp.parse(readbuf);
			if(eventRsp==null)
			{
				wrappedChannel.close();
				socketChannel.close();
				return ;
			}
			seqNo=eventRsp.getSeqNo();
			// A mismatched sequence number ends the call without any error being reported.
			if(seqNo!=currstSeqNo)
			{
				wrappedChannel.close();
				socketChannel.close();
				return ;
			}

			wrappedChannel.close();
			socketChannel.close();
		}
		catch (IOException e) {
			// I/O errors are printed and swallowed, as in the other three methods.
			e.printStackTrace();
		}
	}

}
