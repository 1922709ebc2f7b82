/*
 * Talks to a Miele home-bus gateway over HTTP. sendCommand builds a GET URL from the command's
 * device type, device id and function, and counts any non-null response as success. getStates
 * groups the requested state entries by device type, language and address. It then fetches each
 * distinct combination once and parses the XML reply with ResponseXMLHandler. That handler writes
 * each matching field value into a shared result map, looking it up through keys of the form
 * type@address@lang:field. Both public methods are synchronized, so calls on one instance run one
 * at a time through the same HTTP client.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways;

import com.jalsavik.aiocore.Command;
import com.jalsavik.aiocore.ExecuteCommandResultEvent;
import com.jalsavik.aiocore.UpdateStatesResultEvent;
import com.jalsavik.aiocore.device.Device;
import com.jalsavik.aiocore.logger.LoggerFactory;
import com.jalsavik.aiocore.transmission.http.HttpClient;
import com.jalsavik.aiocore.transmission.http.HttpClientFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Miele网关
 * 
 */
public class Miele extends Gateway implements StateDevice{
    /**
     * Either factory may be null; the matching field is then not assigned here.
     */
    public Miele(HttpClientFactory httpFactory, LoggerFactory loggerFactory) {
        if(httpFactory != null){
            this.httpClient     = httpFactory.getHttpClient(HttpClientFactory.HttpClientType.DEFAULT);
        }
        if(loggerFactory != null){
            this.logger         = loggerFactory.getLogger(LoggerFactory.LoggerType.DEFAULT, Miele.class);
        }
    }
    
    @Override
    public synchronized ExecuteCommandResultEvent sendCommand(Command command) {
        // The Command's "device" parameter is cast to Device, so an object of another class there
        // throws ClassCastException.
        Device              device      = (Device)command.getParameter("device");
        if(device == null){
            ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(
                    this, false, command, "device is null");
            return event;
        }
        
        // Address, type and function must all be non-empty; otherwise a failed event naming the
        // missing value is returned without contacting the gateway.
        String address          = device.address;
        if(address == null || address.isEmpty()){
            ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(
                    this, false, command, "address is null");
            return event;
        }

        String type             = device.type;
        if(type == null || type.isEmpty()){
            ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(
                    this, false, command, "type is null");
            return event;
        }        

        String cmd              = command.getFunction();
        if(cmd == null || cmd.isEmpty()){
            ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(
                    this, false, command, "cmd is null");
            return event;
        }
        
        // Example: type "oven", address "12", function "start" give
        // ".../homebus/device?type=oven&id=12&action=start"; the values are inserted as they are,
        // without URL encoding.
        String url      = String.format("http://%s:%s/homebus/device?type=%s&id=%s&action=%s", 
                ipAddress, port, type, address, cmd);
        byte[] rsp      = sendHttpSynRequest(HttpClient.HttpRequestType.GET, url, null, user, password, null);
        
        
        // Only a null response counts as failure; the response body is not examined.
        if(rsp != null){
            ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(
                    this, true, command, null);
            return event;
        }else{
            ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(
                    this, false, command, "rsp is null");
            return event;
        }
    }

    /**
     * Each input map may carry stateDevice, type, address and data. A null or empty list returns
     * null; otherwise the event is always marked successful. Its result maps every named
     * stateDevice to the value read from the gateway, or to "?" if none was found. Normalised data
     * values are written back into the caller's maps.
     */
    public synchronized UpdateStatesResultEvent getStates(List<Map<String, String>> states) {
        if(states == null || states.isEmpty()){
            return null;
        }
       
        // type -> language -> distinct addresses, so a device asked for several fields is still
        // requested only once per type and language.
        Map<String, Map<String, List<String>>> types    = // 根据类型，语言来分组
                new HashMap<String, Map<String, List<String>>>();
        Map<String, String> statesMatrix    = new HashMap<String, String>();
        
        Map<String, String> result = new HashMap<String, String>();
        
        for(Map<String, String> state : states){
            String stateDevice  = state.get("stateDevice");
            if(stateDevice == null || stateDevice.isEmpty()){
                continue;
            }
            // The placeholder is set before the other checks, so entries missing a type or address
            // still appear in the result as "?".
            result.put(stateDevice, "?");
            
            String type         = state.get("type");// 设备类型
            if(type == null || type.isEmpty()){
                continue;
            }
            
            String address      = state.get("address");// 设备ID
            if(address == null || address.isEmpty()){
                continue;
            }
            
            String data         = state.get("data");// 语言:字段名称
            if(data == null || data.length() <= 0){
                data            = "de_DE:Gerätestatus";
                state.put("data", data);
            }
            
            // Example: data "Status" has no colon, so lang becomes "de_DE" and data is rewritten
            // to "de_DE:Status"; "en_US:Status" keeps lang "en_US".
            String[] parts      = data.split(":");
            if(parts.length < 2){
                parts           = new String[2];  
                parts[0]        = "de_DE";
                parts[1]        = data;
                
                data            = "de_DE" + ":" + data;
                state.put("data", data);
            }
            String lang         = parts[0];
            
            // 生成矩阵数据
            {
                if(!types.containsKey(type)){
                    types.put(type, new HashMap<String, List<String>>());
                }
                Map<String, List<String>> langs  = types.get(type);
                if(!langs.containsKey(lang)){
                    langs.put(lang, new ArrayList<String>());
                }
                List<String> addresses          = langs.get(lang);
                if(!addresses.contains(address)){
                    addresses.add(address);
                }
                
                // Example: "oven@12@de_DE:Status". It must equal the key ResponseXMLHandler builds
                // from type, address, language and the XML key name; a second entry with the same
                // key replaces the first stateDevice.
                String key                      = type + "@" + address + "@" + data;
                statesMatrix.put(key, stateDevice);
            }
        }
        
        // 根据类型，语言分别去请求每一个address的信息
        for(String type : types.keySet()){
            Map<String, List<String>> langs  = types.get(type);
            for(String lang : langs.keySet()){
                List<String> addresses      = langs.get(lang);
                
                for(String address : addresses){
                    // One request per type, language and address; a failed request leaves that
                    // device's entries at "?".
                    getState(type, lang, address, statesMatrix, result);
                }
            }
        }
        
        UpdateStatesResultEvent event = new UpdateStatesResultEvent(
                this, true, null, result);
        return event;
    }
    
    /**
     * 获取某个地址的状态信息
     * 
     * @param type  设备类型
     * @param lang  语言
     * @param address   设备ID
     */
    private void getState(String type, String lang, String address,
            final Map<String, String> statesMatrix, 
            final Map<String, String> result) {
        String url      = String.format("http://%s:%s/homebus/device?language=%s&type=%s&id=%s", 
                                        ipAddress, port, lang, type, address);
        // An empty or null response returns at once, leaving the placeholders untouched.
        byte[] rsp = sendHttpSynRequest(HttpClient.HttpRequestType.GET, url, null, user, password, null);
        if(rsp == null || rsp.length <= 0){
            return;
        }
        
        try {
            SAXParserFactory spf                    = SAXParserFactory.newInstance();
            SAXParser saxParser                     = spf.newSAXParser();
            
            XMLReader xmlReader                     = saxParser.getXMLReader();
            // With namespace support on, the parser fills in localName, which is the name the
            // handler matches elements on.
            xmlReader.setFeature("http://xml.org/sax/features/namespaces", true);  
            // 不解析外部实体
            try {
                // Stops the parser from loading external entities; a parser that rejects these
                // features keeps its defaults and parsing goes ahead.
                xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException e) {
                // 解析器不支持该特性
            }

            ContentHandler xmlHandler               = new ResponseXMLHandler(type, lang, address, statesMatrix, result);
            xmlReader.setContentHandler(xmlHandler);  
            
            InputStream  is                         = new ByteArrayInputStream(rsp);
            InputSource isr                         = new InputSource(is);
            xmlReader.parse(isr);  
        } catch (UnsupportedEncodingException e1) {
            return;
        } catch (ParserConfigurationException e1) {
            return;
        } catch (SAXException e){
            return;
        } catch (IOException e) {
            return;
        }
    }
    
    /**
     * 响应处理器
     */
    private class ResponseXMLHandler extends DefaultHandler {
        public ResponseXMLHandler(String type, String lang, String address,
                final Map<String, String> statesMatrix, 
                final Map<String, String> result) {
            this.type   = type;
            this.lang   = lang;
            this.address= address;
            this.statesMatrix   = statesMatrix;
            this.result = result;
        }

        private String type, lang, address;

        private Map<String, String> statesMatrix;
        private Map<String, String> result;
        /**
         * True between an information start tag and its end tag; key elements outside that span
         * are ignored.
         */
        private boolean startStatus = false;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes){
            if ("information".equalsIgnoreCase(localName)) {
                startStatus     = true;
            } else if("key".equalsIgnoreCase(localName)){
                if(!startStatus){
                    return;
                }
                
                String name = attributes.getValue("name");
                String value= attributes.getValue("value");
                if(name == null || name.isEmpty()){
                    return;
                }
                if(value == null || value.isEmpty()){
                    // A missing or empty value is stored as "?", while a key without a name is
                    // skipped.
                    value   = "?";
                }
                
                // Example: type "oven", address "12", lang "de_DE" and name "Status" give
                // "oven@12@de_DE:Status". The lookup is case-sensitive, names nobody requested are
                // dropped, and a repeated name overwrites the earlier value.
                String key  = type + "@" + address + "@" + lang + ":" + name;
                String stateDevice  = statesMatrix.get(key);
                
                if(stateDevice == null || stateDevice.isEmpty()){
                    return;
                }
                
                result.put(stateDevice, value);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName){
            if ("information".equalsIgnoreCase(localName)) {
                startStatus = false;
            }
        }
    }
}
