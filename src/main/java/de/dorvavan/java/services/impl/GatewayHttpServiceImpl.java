/*
 * Sends commands and raw queries to a gateway's HTTP command endpoint. The ASL and LED operations
 * go through executeCmd. It builds a URL with no password field, reads only the first response
 * line, and reports success as a boolean instead of throwing. The getSI, getAll and getStates
 * queries go through doXcFnc, which adds the gateway's password, returns the full response text
 * unparsed and lets failures propagate.
 */
package de.dorvavan.java.services.impl;

import de.dorvavan.java.services.GatewayHttpService;
import de.dorvavan.message.Gateway;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GatewayHttpServiceImpl implements GatewayHttpService {
	
	private static Log logger = LogFactory.getLog(GatewayHttpServiceImpl.class);
	
	/**
	 * Placeholders are IP, function name and password; only doXcFnc uses this template.
	 */
	private final static String XC_FNC = "http://%s/command?XC_FNC=%s&XC_PASS=%s";
	
	@Override
	public boolean enterASL(String ipAddress) {
		return executeCmd(ipAddress, "SIAUenterASL");
	}

	@Override
	public boolean resetASL(String ipAddress) {
		return executeCmd(ipAddress, "SIAUresetASL");
	}

	/**
	 * Runs the request on a new thread and returns true at once, so the result says nothing about
	 * whether the gateway accepted the command; failures are only logged by executeCmd.
	 */
	public boolean setLed(final Gateway.GatewayLedColor color, final Gateway gateway) {
		Thread th = new Thread(new Runnable() {
			public void run() {
				String cmd = "SendSC&type=RGB&data=01" + color.stringValue();
				final String userPassword = gateway.getPassword();
				// The password is appended to the command string itself because the URL in
				// executeCmd has no password placeholder; an empty or null password is left out.
				if((userPassword != null) && (userPassword.length()>0))
					cmd += "&XC_PASS="
							+ userPassword;
				final String ipAddress = gateway.getIpAddress();
				executeCmd(ipAddress, cmd);
			}
		});
		th.start();
		return true;
	}
	
	private boolean executeCmd(String ipAddress, String cmd) {
		BufferedReader	br = null;
		// cmd is inserted verbatim, so any extra parameters it carries, such as the LED data and
		// password, become part of the query.
		String strUrl = String.format("http://%s/command?XC_FNC=%s", ipAddress, cmd);
		try {
			URL url = new URL(strUrl);
			HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
			urlConn.setConnectTimeout(2000);
			urlConn.setReadTimeout(2000);
			
			br = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
			// Only the first line is read; the status prefix is expected at its start.
			String header = br.readLine();	//Get the first line. 
			if ( header.length() < 8) {
				logger.error("Response value is less than 8.");
				return false;
			}

			if ("{XC_SUC}".equals(header.substring(0, 8))) {
				return true;
			}
			else {
				return false;
			}
		} catch (IOException e) {
			// Connection errors and timeouts become false rather than exceptions.
			logger.error("Cannot execute command.", e);
			return false;
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
	}

	@Override
	public boolean errorASL(String ipAddress) {
		return executeCmd(ipAddress, "SIAUerrorASL");
	}

	@Override
	public String getSI(Gateway gateway) throws Exception {
		return doXcFnc(gateway, "getSI");
	}

	@Override
	public String getAll(Gateway gateway) throws Exception {
		return doXcFnc(gateway, "getAll");
	}

	@Override
	public String getStates(Gateway gateway) throws Exception {
		return doXcFnc(gateway, "getStates");
	}

	private String doXcFnc(Gateway gateway, String fnc) throws Exception {
		String ipAddress = gateway.getIpAddress();
		if (ipAddress == null) {
			// Null and empty addresses both raise NullPointerException.
			throw new NullPointerException("argument ipAddress can not be null");
		}
		else if (ipAddress.length() <= 0) {
			throw new NullPointerException("argument ipAddress can not be empty");
		}
		String password = gateway.getPassword();
		String requestUrl = String.format(XC_FNC, ipAddress, fnc, password == null ? "" : password);
		InputStream is = null;
        try {
            URL url = new URL(requestUrl);
            HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
            urlConn.setConnectTimeout(2000);
            urlConn.setReadTimeout(2000);
            is = urlConn.getInputStream();
            byte[] buffer = new byte[512];
			int c = -1;
			StringBuilder sb = new StringBuilder();
			while ((c = is.read(buffer)) != -1) {
				sb.append(new String(buffer, 0, c));
			}
            // The raw text is returned with its status prefix still in place, so callers must
            // check it themselves.
            return sb.toString();
            
        } catch (Exception e) {
            throw e;
        } finally {
            // The stream is closed whether reading succeeds or throws.
            if (is != null) {
				is.close();
            }
        }
	}

	
}
