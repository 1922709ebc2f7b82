/*
 * Static checks for request arguments (non-null and non-empty values, hex IDs, 24-hour times,
 * seven-digit binary day masks, yyyy-MM-dd dates) plus two blocking HTTP helpers. The helpers send
 * a GET or a UTF-8 POST and return the whole response body as bytes, or null for any status other
 * than 200. Both HTTP helpers call checkArguments before opening a connection, and the time
 * pattern is compiled once and shared by every isValidTime call.
 */
package com.jalsavik.aiocore.taskmanager.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util {

	/**
	 * Hours 0 to 23, with a leading zero optional below 20, so both "7:05" and "07:05" match,
	 * followed by minutes 00 to 59; matches() requires the whole string to fit.
	 */
	private static final String TIME24HOURS_PATTERN = "([01]?[0-9]|2[0-3]):[0-5][0-9]";
	private static final Pattern timepattern;
	static{
		timepattern= Pattern.compile(TIME24HOURS_PATTERN);
	}

	/**
	 * Returns false at the first argument that is null or whose toString is empty; a call with no
	 * arguments returns true.
	 */
	public static final boolean checkArguments(Object... args){
		for (Object object : args) {
			if(object==null)
				return false;
			if(object.toString().equalsIgnoreCase(""))
				return false;
		}
		return true;
	}

	public static final boolean isValidID(String idStr){
		try
		{
			// Parsed as hex, so "fe" (254) passes while "ff" (255) and "0" fail; null or non-hex
			// input throws and is reported as false.
			int id= Integer.parseInt(idStr, 16);
			if(id > 0 && id < 255)
				return true;
			else
				return false;
			
		} catch(Exception e){
			
			return false;			
		}
	}

	public static final boolean isValidTime(String time){
		Matcher matcher=timepattern.matcher(time);
		return matcher.matches();
	}

	public static final boolean isValidDays(String days){

		try
		{
			// Length is checked first, so only seven-character strings reach the base-2 parse;
			// "1010101" passes, while "1010102" or a null value throws and yields false.
			if(days.length() != 7)
				return false;
			
			// only checks that every character is a binary digit
			Integer.parseInt(days, 2);
			return true;
						
		} catch(Exception e){
			
			return false;			
		}
	}

	public static final boolean isValidDate(String inDate){  
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

		Date testDate = null;
		try
		{
			testDate = sdf.parse(inDate);
		}
		catch (ParseException e)
		{
			return false;
		}
		// The parse is lenient, so "2021-02-30" becomes March 2 and formats as "2021-03-02"; the
		// round-trip mismatch rejects it.
		if (!sdf.format(testDate).equals(inDate))
		{
			// "2000-00-00" fails the round trip but is accepted as a special value.
			if(inDate.equals("2000-00-00"))
				return true;
			return false;
		}
		return true;
	}

	public static byte[] sendGetHttpRequest(String httpUrl) throws IOException{
		
		if(!Util.checkArguments(httpUrl))
			throw new IllegalArgumentException("argument can not be null or empty");

		URL getUrl = new URL(httpUrl);
		HttpURLConnection urlConn=(HttpURLConnection) getUrl.openConnection();
		urlConn.setUseCaches(false);
		urlConn.setRequestMethod("GET");
		// Connect and read each give up after 2000 ms with an IOException.
		urlConn.setConnectTimeout(2000);
		urlConn.setReadTimeout(2000);
		urlConn.setDoInput(true);
		urlConn.connect();
		int responseCode=urlConn.getResponseCode();	
		// Any other code, including other 2xx codes, disconnects and returns null instead of a
		// body.
		if(responseCode!=HttpURLConnection.HTTP_OK)
		{
			urlConn.disconnect();
			return null;
		}			
		InputStream in = urlConn.getInputStream();	 
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		
		int nRead;
		byte[] data = new byte[256];
		// Copies the body in 256-byte chunks until read reports end of stream (-1).
		while ((nRead = in.read(data, 0, data.length)) != -1){
			buffer.write(data, 0, nRead);
		}
		buffer.flush();
		byte[] rsp=buffer.toByteArray();
		buffer.close();
		in.close();

		return rsp;
	}

	public static byte[] sendPostHttpRequest(String httpUrl, String param) throws IOException{
		
		if(!Util.checkArguments(httpUrl, param))
			throw new IllegalArgumentException("argument can not be null or empty");

		URL getUrl = new URL(httpUrl);
		HttpURLConnection urlConn=(HttpURLConnection) getUrl.openConnection();

		urlConn.setUseCaches(false);
		urlConn.setRequestMethod("POST");
		urlConn.setConnectTimeout(2000);
		urlConn.setReadTimeout(2000);
		urlConn.setDoInput(true);
		urlConn.setDoOutput(true);
		urlConn.connect();

		// The parameter is written as UTF-8 before getResponseCode, which completes the request
		// and waits for the reply.
		OutputStreamWriter osw=new OutputStreamWriter(urlConn.getOutputStream(), "UTF-8");

		osw.write(param);
		osw.flush();

		int responseCode=urlConn.getResponseCode();	
		if(responseCode!=HttpURLConnection.HTTP_OK)
		{
			urlConn.disconnect();
			return null;
		}			
		InputStream in = urlConn.getInputStream();	 
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		
		int nRead;
		byte[] data = new byte[256];
		while ((nRead = in.read(data, 0, data.length)) != -1){
			buffer.write(data, 0, nRead);
		}
		buffer.flush();
		byte[] rsp=buffer.toByteArray();

		osw.close();
		buffer.close();
		in.close();

		return rsp;
	}
}
