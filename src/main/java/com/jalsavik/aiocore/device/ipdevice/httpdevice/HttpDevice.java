/*
 * Base device that sends commands over HTTP through one HttpClient obtained at construction.
 * sendCommand treats the command's function string as the full URL and issues a GET. Subclasses
 * build their own URLs and call the two protected helpers. Each helper configures the client
 * (method, URL, credentials, headers, timeouts), sends the request and releases the client in a
 * finally block. One helper reports only success; the other returns the body of a 200 response.
 * Because every call reconfigures the same client, that client is state shared across all requests
 * on the device.
 */
package com.jalsavik.aiocore.device.ipdevice.httpdevice;

import com.jalsavik.aiocore.Command;
import com.jalsavik.aiocore.ExecuteCommandResultEvent;
import com.jalsavik.aiocore.device.ipdevice.IPDevice;
import com.jalsavik.aiocore.logger.Logger;
import com.jalsavik.aiocore.logger.LoggerFactory;
import com.jalsavik.aiocore.transmission.http.HttpClient;
import com.jalsavik.aiocore.transmission.http.HttpClientFactory;

import java.io.IOException;
import java.util.HashMap;

public class HttpDevice extends IPDevice {

    protected HttpClient httpClient;
    protected Logger logger;

    public HttpDevice(HttpClientFactory httpFactory,
            LoggerFactory loggerFactory) {
        // authType is read before any subclass constructor body runs, so it holds only the value
        // it has after IPDevice is built. ToshibaTV therefore passes a null factory here and picks
        // its client after setting authType. A null factory leaves httpClient null, so every
        // request then fails.
        if (httpFactory != null) {
            this.httpClient = httpFactory
                    .getHttpClient(this.authType == 2 ?
                            HttpClientFactory.HttpClientType.APACHE
                            : HttpClientFactory.HttpClientType.DEFAULT);
        }
        if (loggerFactory != null) {
            this.logger = loggerFactory.getLogger(
                    LoggerFactory.LoggerType.DEFAULT, this.getClass());
        }
    }

    @Override
    public ExecuteCommandResultEvent sendCommand(Command command) {
        if (command == null) {
            if (this.logger != null) {
                this.logger.error("http command is null");
            }
            // The event still carries the null command, so listeners receive the same null they
            // sent.
            ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(
                    this, false, command, "http command is null");
            return event;
        }

        String strUrl = command.getFunction();
        if (strUrl == null || strUrl.length() <= 0) {

            if (this.logger != null) {
                this.logger.error("http command url is empty");
            }
            ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(
                    this, false, command, "http command url is empty");
            return event;

        }

        // The function string is used as the whole URL, with no host or port added. The stored
        // credentials are sent, with authType == 2 passed as the isDigestAuth flag.
        boolean success = this.sendHttpRequestIgnoreResponse(
                HttpClient.HttpRequestType.GET, strUrl, null, this.user,
                this.password, null, this.authType == 2);

        ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this,
                success, command, null);
        return event;

    }

    /**
     * Returns true once the request is sent and a response code is read, whatever that code is, so
     * a 404 or 500 still counts as success. Returns false when there is no client or when any
     * exception is thrown.
     */
    protected boolean sendHttpRequestIgnoreResponse(
            HttpClient.HttpRequestType method, String url, byte[] body,
            String usr, String psw, HashMap<String, String> properties,
            boolean isDigestAuth) {
        if (this.httpClient == null) {
            if(this.logger!=null)
            this.logger.error("httpclient is null");
            return false;
        }

        this.httpClient.setRequestMethod(method);
        this.httpClient.setUrl(url);
        this.httpClient.setUsrPsw(usr, psw, isDigestAuth);
        // Headers whose name or value is null or empty are skipped rather than sent.
        if (properties != null && !properties.isEmpty()) {
            for (String key : properties.keySet()) {
                if (key == null || key.equals("")) {
                    continue;
                }
                String value = properties.get(key);
                if (value == null || value.equals("")) {
                    continue;
                }
                this.httpClient.addRequestProperty(key, value);
            }
        }
        // Timeouts of 1000 and 10000 are a tenth and a half of the values sendHttpSynRequest uses.
        this.httpClient.setHttpConnTimeout(1000);
        this.httpClient.setHttpReadTimeout(10000);
        try {
            this.httpClient.sendRequest(body);
            // The status code is read but discarded, so it has no effect on the result.
            this.httpClient.getResponseCode();
            return true;

        } catch (NullPointerException nullException) {

            if (this.logger != null) {
                this.logger.error("", nullException);
            }
            return false;
        } catch (Exception exception) {
            if (this.logger != null) {
                this.logger.error("", exception);
            }
        } finally {
            // The finally block runs on every path after the null check, including the return
            // inside try, so the client is released before the result reaches the caller.
            this.httpClient.release();
        }
        return false;

    }

    /**
     * Returns the response body only for status 200, reading it with 1024 passed to
     * getResponseBody. Returns null for any other status, a missing client, an IOException or a
     * NullPointerException. Other runtime exceptions propagate after the client is released.
     */
    protected byte[] sendHttpSynRequest(HttpClient.HttpRequestType method,
            String url, byte[] body, String usr, String psw,
            HashMap<String, String> properties, boolean isDigestAuth) {
        if (this.httpClient == null) {
            if(this.logger!=null)
            this.logger.error("httpclient is null");
            return null;
        }
        this.httpClient.setRequestMethod(method);
        this.httpClient.setUrl(url);
        this.httpClient.setUsrPsw(usr, psw, isDigestAuth);
        if (properties != null && !properties.isEmpty()) {
            for (String key : properties.keySet()) {
                if (key == null || key.equals("")) {
                    continue;
                }
                String value = properties.get(key);
                if (value == null || value.equals("")) {
                    continue;
                }
                this.httpClient.addRequestProperty(key, value);
            }
        }
        // These timeouts are longer than those of the helper that ignores the response: 10000 to
        // connect and 20000 to read.
        this.httpClient.setHttpConnTimeout(10000);
        this.httpClient.setHttpReadTimeout(20000);
        try {
            this.httpClient.sendRequest(body);
            int status = this.httpClient.getResponseCode();
            if (status != 200) {
                return null;
            } else {
                return this.httpClient.getResponseBody(1024);
            }
        } catch (NullPointerException nullException) {
            if (this.logger != null) {
                this.logger.error("", nullException);
            }

        } catch (IOException exception) {
            if (this.logger != null) {
                this.logger.error("", exception);
            }
        } finally {
            this.httpClient.release();
        }

        return null;
    }
}
