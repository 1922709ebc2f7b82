/*
 * Sends remote-control codes to a device as SOAP IRCC requests and can register this controller
 * with the device over plain HTTP. sendCommand maps the command name to an IRCC code through the
 * DeviceInfo table. sendCode wraps that code in a SOAP envelope, posts it to the table's
 * irccControlUrl and returns the HTTP status, or -1 on any failure. sendCommand turns that number
 * into an ExecuteCommandResultEvent and records 401 and 403 replies in forbidden. regDevice
 * performs the registration GET, using macAddr as the device id.
 */
package com.jalsavik.aiocore.device.ipdevice.urldevice;

import com.jalsavik.aiocore.Command;
import com.jalsavik.aiocore.ExecuteCommandResultEvent;
import com.jalsavik.aiocore.device.DeviceInfo;
import com.jalsavik.aiocore.device.ipdevice.IPDevice;
import com.jalsavik.aiocore.logger.Logger;
import com.jalsavik.aiocore.logger.LoggerFactory;
import com.jalsavik.aiocore.transmission.soap.SoapClient;
import com.jalsavik.aiocore.transmission.soap.SoapClientFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

public class SonyBD extends IPDevice implements IPControlable {
    private SoapClient soapClient;
    private Logger logger;
    private static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
    private static final String SOAP_EVELOPE_START = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">";
    private static final String SOAP_EVELOPE_END = "</s:Envelope>";
    private static final String SOAP_SENDIRCC_START = "<u:X_SendIRCC xmlns:u=\"urn:schemas-sony-com:service:IRCC:1\">";
    private static final String SOAP_SENDIRCC_END = "</u:X_SendIRCC>";
    private static final String IRCC_CODE_START = "<IRCCCode>";
    private static final String IRCC_CODE_END = "</IRCCCode>";
    private static final String SOAP_BODY_START = "<s:Body>";
    private static final String SOAP_BODY_END = "</s:Body>";
    /**
     * Set to true by sendCommand on a 401 or 403 reply; no code here sets it back to false.
     */
    private AtomicBoolean forbidden = new AtomicBoolean(false);
    /**
     * Sent as both the deviceId parameter and the x-cers-device-id header during registration. The
     * constructor always overwrites this default, even with null.
     */
    private String macAddr = "00-00-00-00-00-00";

    public SonyBD(SoapClientFactory soapFactory, LoggerFactory loggerFactory,String macAddr) {
        if (soapFactory != null) {
            soapClient = soapFactory.getSoapClient(SoapClientFactory.SoapClientType.DEFAULT);
        }
        if (loggerFactory != null) {
            logger = loggerFactory.getLogger(LoggerFactory.LoggerType.DEFAULT,SonyBD.class);
        }
        this.macAddr = macAddr;
    }

    @Override
    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }


    /**
     * The code is not checked here. sendCode embeds whatever it receives, and StringBuilder writes
     * a null code as the text null.
     */
    @Override
    synchronized public ExecuteCommandResultEvent sendCommand(Command command) {
        String codeToSend = deviceInfo.getCode(command.getFunction());
        int httpRspCode = sendCode(codeToSend);
        if (logger != null) {
            logger.info("sony tv transmission\ufffdrso status code: "+ httpRspCode);
        }
        // Example: a 401 yields a failed event with "SonyBD forbidden" and sets forbidden, while a
        // 404 falls to the else branch below with "httpRspCode: 404".
        if(httpRspCode == 403 || httpRspCode == 401){
            forbidden.set(true);
            ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, false, command,"SonyBD forbidden");
            return event;
        }
        // Any code from 0 to 399 counts as success. The value -1 from sendCode fails here.
        if (httpRspCode < 400 && httpRspCode >= 0) {
            ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, true, command,null);
            return event;
        } else {
            ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, false, command,"httpRspCode: "+ httpRspCode);
            return event;
        }
    }

    /**
     * Returns the status of the SOAP response, or -1 when the client is missing or any step
     * throws, including a port that is not numeric.
     */
    private int sendCode(String code){
        if(soapClient == null){
            if(logger != null){
                logger.error("soap client is null");
            }
            return -1;
        }
        try{
            StringBuilder soapMessage = new StringBuilder();
            //xml header
            soapMessage.append(XML_HEADER);
            soapMessage.append(SOAP_EVELOPE_START);
            soapMessage.append(SOAP_BODY_START);
            soapMessage.append(SOAP_SENDIRCC_START);
            soapMessage.append(IRCC_CODE_START);
            soapMessage.append(code);
            soapMessage.append(IRCC_CODE_END);
            soapMessage.append(SOAP_SENDIRCC_END);
            soapMessage.append(SOAP_BODY_END);
            soapMessage.append(SOAP_EVELOPE_END);
            String xmlBody = soapMessage.toString();
            // Called before the setters below, which then fill in the new request.
            soapClient.createNewSoapRequest();
            soapClient.setSOAPAction("urn:schemas-sony-com:service:IRCC:1#X_SendIRCC");
            soapClient.setURI(deviceInfo.irccControlUrl);
            // The length counts the characters of xmlBody, which matches its UTF-8 byte count only
            // while the envelope is ASCII.
            soapClient.setContentLength(xmlBody.length());
            soapClient.setContent(xmlBody);

            String []parts = null;
            String strIpAddress = null;
            String strPort = null;
            // ipAddress may carry its own port: "host:8080" posts to host on port 8080. A value
            // with no colon, or with more than one, is used whole together with the port field.
            if ((parts = ipAddress.split(":")).length == 2) {
                strIpAddress = parts[0];
                strPort = parts[1];
            } else {
                strIpAddress = ipAddress;
                strPort = port;
            }
            int controlPort = Integer.parseInt(strPort);
            soapClient.postMessage(strIpAddress, controlPort);
            return soapClient.getStatusCode();
        }catch(Exception e){
            if(logger != null){
                logger.error("sony tv transmission\ufffderror", e);
            }
            return -1;
        }
    }

    /**
     * Issues the registration GET on port 50002. The name parameter is already percent-encoded as
     * "aio%20Remote", and the MAC address is inserted unencoded. Returns the HTTP status;
     * connection errors leave the method as IOException.
     */
    public int regDevice() throws IOException {
        int code = -1;
        String strUrl =  String.format("http://%s:50002/?action=register&name=%s&registrationType=initial&deviceId=%s",ipAddress,"aio%20Remote",macAddr);
        URL url = new URL(strUrl);
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        conn.addRequestProperty("x-cers-device-id", macAddr);
        conn.setRequestMethod("GET");
        conn.setDoOutput(true);
        conn.connect();

        // getResponseCode waits for the reply, and disconnect then frees the connection before the
        // code is returned.
        code = conn.getResponseCode();
        conn.disconnect();
        return code;
    }

    /**
     * Stores the given address in macAddr, so it also applies to later regDevice() calls, then
     * registers with it.
     */
    public int regDevice(final String macAddr) throws IOException {
        this.macAddr = macAddr;
        return regDevice();
    }

}
