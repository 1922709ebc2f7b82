/*
 * Declares gateway configuration calls, each addressed by IP and admin password: getters and
 * setters for system ID, frequency, vendor ID and NTP server, plus an RF CRC check. Most setters
 * report success as a boolean, setKoppFreq returns nothing, and failures surface as IO or JSON
 * exceptions.
 */
package de.dorvavan.java.services;

import de.dorvavan.message.Gateway;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.json.JSONException;

public interface GatewaySettingService {
	
	/**
	 * Takes a whole Gateway and a callback instead of an IP address, and returns nothing.
	 */
	public void setGatewaySetting(Gateway gateway,String adminPassword,String setting,GatewaySettingCallback callback);
	public String getSystemID(String ipAddress,String password) throws IOException, JSONException;
	public boolean setSystemID(String ipAddress,String password,String systemId) throws IOException, JSONException;
	public String getKoppFreq(String ipAddress,String password) throws IOException, JSONException;
	public void setKoppFreq(String ipAddress,String password,String koppFreq) throws IOException, JSONException;
	public boolean setVendorID(String ipAddress,String password,String vendorId) throws IOException, JSONException;
	public boolean isRFCrcOk(String ipAddress,String password) throws SocketTimeoutException, IOException, JSONException;
	public String getNTPServer(String ipAddress,String password) throws SocketTimeoutException, IOException, JSONException;
	public boolean setNTPServer(String ipAddress,String password, String ntpServer) throws SocketTimeoutException, IOException, JSONException;

}
