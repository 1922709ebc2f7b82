/*
 * Plays an infrared code through a network IR box by placing the gateway's address and the
 * command's code into a CGI URL and sending one GET with the gateway's credentials. The response
 * body is ignored, and the event reports success only from whether the request went through; an
 * empty or null code fails before anything is sent.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways;

import com.jalsavik.aiocore.Command;
import com.jalsavik.aiocore.ExecuteCommandResultEvent;
import com.jalsavik.aiocore.logger.LoggerFactory;
import com.jalsavik.aiocore.transmission.http.HttpClient;
import com.jalsavik.aiocore.transmission.http.HttpClientFactory;

public class RedEye	extends Gateway{

	/**
	 * First %s takes the gateway address and the second the stored code, which becomes the path
	 * under /devicedata.
	 */
	private final String redeye_sendir_url	= "http://%s/cgi-bin/play_iph.sh?/devicedata/%s";

	public RedEye(HttpClientFactory httpFactory, LoggerFactory loggerFactory) {
		if (httpFactory != null) {
			this.httpClient = httpFactory.getHttpClient(HttpClientFactory.HttpClientType.DEFAULT);
		}
		
		if (loggerFactory != null) {
			this.logger = loggerFactory.getLogger(LoggerFactory.LoggerType.DEFAULT, RedEye.class);
		}
	}
	
	@Override
	public synchronized ExecuteCommandResultEvent sendCommand(Command command) {
		String code = command.getCode();
		
        if (code == null || code.equals("")) {
        	if (this.logger != null) {
                this.logger.debug("code is " + code);
            }

        	ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, false, command, "code is null");
			return event;
        }

        String url = String.format(redeye_sendir_url, ipAddress, code);
        if (url == null || url.length() == 0) {
        	if (this.logger != null) {
                this.logger.debug("url is empty");
            }
        	
        	ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, false, command, "url is null");
			return event;
        }

        boolean success = sendHttpRequestIgnoreResponse(HttpClient.HttpRequestType.GET, url, null, user, password, null);
        
        ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, success, command, null);
		return event;
	}
}
