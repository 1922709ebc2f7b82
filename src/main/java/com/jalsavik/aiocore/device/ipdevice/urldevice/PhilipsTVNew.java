/*
 * Controls a TV over IP through two channels: a dfb client for key presses and activity requests,
 * and an HTTP client for switching the input source. sendCommand looks up the command's code in
 * the DeviceInfo table given to setDeviceInfo. By the shape of that code it then chooses
 * requestActivityEx, a POST built by setJointSpaceSource, or sendKeyEx. The HTTP path runs through
 * sendHttpRequestIgnoreResponse, which configures, fires and releases the single shared
 * HttpClient. A missing dfb client blocks every command, including source switches that only use
 * HTTP.
 */
package com.jalsavik.aiocore.device.ipdevice.urldevice;

import com.jalsavik.aiocore.Command;
import com.jalsavik.aiocore.ExecuteCommandResultEvent;
import com.jalsavik.aiocore.device.DeviceInfo;
import com.jalsavik.aiocore.device.ipdevice.IPDevice;
import com.jalsavik.aiocore.logger.Logger;
import com.jalsavik.aiocore.logger.LoggerFactory;
import com.jalsavik.aiocore.transmission.dfb.DfbClient;
import com.jalsavik.aiocore.transmission.dfb.DfbClientFactory;
import com.jalsavik.aiocore.transmission.http.HttpClient;
import com.jalsavik.aiocore.transmission.http.HttpClientFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class PhilipsTVNew extends IPDevice implements IPControlable {
    private        DfbClient     dfbClient;
    /**
     * Null when no HttpClientFactory is given. In that case source switches only log "httpclient
     * is null", while sendCommand still reports success.
     */
    private        HttpClient    httpClient;
    private        Logger        logger;

    private final  int       _RC6 = 3;
    private final  int       _SYS = 0;

    public PhilipsTVNew(DfbClientFactory dfbFactory,HttpClientFactory httpFactory,LoggerFactory loggerFactory) {
        if (dfbFactory != null) {
            dfbClient = dfbFactory.getDfbClient(DfbClientFactory.DfbClientType.DEFAULT);
        }

        if(httpFactory != null) {
            httpClient = httpFactory.getHttpClient(HttpClientFactory.HttpClientType.DEFAULT);
        }
        if (loggerFactory != null) {
            logger    = loggerFactory.getLogger(LoggerFactory.LoggerType.DEFAULT,PhilipsTVNew.class);
        }
    }

    @Override
    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    /**
     * Synchronized so that the shared dfb and HTTP clients are used by one command at a time.
     */
    @Override
    synchronized public ExecuteCommandResultEvent sendCommand(Command command) {
        if(dfbClient == null) {
            if(logger != null) {
                logger.error("dfb client is null");
            }
            ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, false, command,"dfb client is null");
            return event;
        }

        String cmd = command.getFunction();
        if(cmd == null || cmd.equals("")) {
            ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, false, command,"cmd is null");
            return event;
        }
        String codeToSend = deviceInfo.getCode(cmd);
        if(codeToSend == null) {
            ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, false, command,"codeToSend is null");
            return event;
        }

        // "r<activity>:<mode>" requests an activity, "jss:<source>" switches the JointSpace source, anything else is a key code
        String [] cmdParts = codeToSend.split(":");

        // Example: "r5:1" splits into "r5" and "1", so requestActivityEx receives activity 5, mode
        // 1 and a fixed 0. "jss:hdmi1" goes to setJointSpaceSource("hdmi1"). "42" has one part and
        // is sent as key 42. The code must not be empty, because charAt(0) throws on an empty
        // string, and the parts that are parsed must be integers.
        if(codeToSend.charAt(0) == 'r' && cmdParts.length == 2 ) {
            int act = Integer.valueOf( cmdParts[0].substring(1));
            int mode = Integer.valueOf( cmdParts[1]);
            dfbClient.requestActivityEx(ipAddress,act,mode,0);
        } else if(cmdParts.length == 2 && cmdParts[0].equalsIgnoreCase("jss")) {
            setJointSpaceSource(cmdParts[1]);
        } else {
            dfbClient.sendKeyEx(ipAddress,_RC6,_SYS,Integer.valueOf(codeToSend));
        }

        // Success here means only that no exception escaped; the boolean returned by the HTTP path
        // is not checked.
        ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, true, command,null);
        return event;
    }
    
    /**
     * Builds a JSON body {"id": "<source>"} for the current-source path on port 1925 of ipAddress.
     * It sends the body with the inherited user and password and without digest authentication,
     * and discards the result.
     */
    private void setJointSpaceSource(final String source) {
        String url = String.format( "http://%s:1925/1/sources/current",ipAddress);
        String postdata = String.format("{\"id\": \"%s\"}",source);
        byte [] body = null;
        try {
            body = postdata.getBytes("UTF-8");
        } catch(UnsupportedEncodingException e) {
            // The JVM always supports UTF-8, so this fallback to the platform charset is not
            // expected to run.
            body = postdata.getBytes();
        }
        HashMap<String,String> properties = new HashMap<String,String>();
        properties.put("Content-type", "application/json");
        sendHttpRequestIgnoreResponse(HttpClient.HttpRequestType.POST, url, body, user, password,properties,false);
    }

    /**
     * Sets method, URL, credentials and headers on the shared client before every send. Returns
     * false only when the client is missing or when sending throws NullPointerException or
     * IOException; any HTTP status counts as success.
     */
    protected boolean sendHttpRequestIgnoreResponse(final HttpClient.HttpRequestType method,final String url, 
    		final byte []body,final String usr,final String psw,
            final HashMap<String,String> properties,boolean isDigestAuth) {
        if(httpClient == null) {
            if(logger != null) {
                logger.error("httpclient is null");
            }
            return false;
        }

        httpClient.setRequestMethod(method);
        httpClient.setUrl(url);
        httpClient.setUsrPsw(usr, psw,isDigestAuth);

        // Null or empty keys and values are skipped rather than sent as blank headers.
        if(properties != null && !properties.isEmpty()) {
            for(String key : properties.keySet()) {
                if(key == null || key.equals("")) {
                    continue;
                }
                String value = properties.get(key);
                if(value == null || value.equals("")) {
                    continue;
                }
                httpClient.addRequestProperty(key, value);
            }
        }
        // Connection timeout 1000 and read timeout 2000 limit how long an unreachable TV can hold
        // the synchronized sendCommand.
        httpClient.setHttpConnTimeout(1000);
        httpClient.setHttpReadTimeout(2000);
        try {
            httpClient.sendRequest(body);
            // The status is read only to wait for the reply; its value is dropped.
            httpClient.getResponseCode();
            return true;
        } catch (NullPointerException e) {
            if(logger != null) {
                logger.error("",e);
            }
            return false;
        } catch (IOException e) {
            if(logger != null) {
                logger.error("",e);
            }
            return false;
        } finally {
            // Runs on every path after the null check, so the client is released even when sending
            // throws.
            httpClient.release();
        }
    }

}
