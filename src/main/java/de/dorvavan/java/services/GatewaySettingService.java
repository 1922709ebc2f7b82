package de.dorvavan.java.services;

import de.dorvavan.message.Gateway;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.json.JSONException;

public interface GatewaySettingService {
	
	public void setGatewaySetting(Gateway gateway,String destIpAddress,String destPort,GatewaySettingCallback cb);
	public String getSystemID(String destIpAddress,String destPort) throws IOException, JSONException;
	public boolean setSystemID(String destIpAddress,String destPort,String systemId) throws IOException, JSONException;
	public String getKoppFreq(String destIpAddress,String destPort) throws IOException, JSONException;
	public void setKoppFreq(String destIpAddress,String destPort,String koppFreq) throws IOException, JSONException;
	public boolean setVendorID(String destIpAddress,String destPort,String vendorId) throws IOException, JSONException;
	public boolean isRFCrcOk(String destIpAddress,String destPort) throws SocketTimeoutException, IOException, JSONException;
	public String getNTPServer(String destIpAddress,String destPort) throws SocketTimeoutException, IOException, JSONException;
	public boolean setNTPServer(String destIpAddress,String destPort, String ntpServer) throws SocketTimeoutException, IOException, JSONException;

}
