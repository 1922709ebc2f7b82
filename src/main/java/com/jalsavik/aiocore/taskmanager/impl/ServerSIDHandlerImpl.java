/*
 * Registers, obtains and clears API tokens on an AIO server through its apitoken endpoint. Each
 * method fills the same URL template with a mode and an optional token, sends a GET, and returns
 * the UTF-8 response text. If the request yields no bytes it returns null, while encoding and I/O
 * exceptions propagate to the caller.
 */
package com.jalsavik.aiocore.taskmanager.impl;

import com.jalsavik.aiocore.logger.Logger;
import com.jalsavik.aiocore.logger.LoggerFactory;
import com.jalsavik.aiocore.taskmanager.ServerSIDHandler;
import com.jalsavik.aiocore.taskmanager.utils.Util;

import java.io.IOException;
import java.net.URLEncoder;

/**
 * Server SID处理实现
 */
public class ServerSIDHandlerImpl implements ServerSIDHandler {
    /** AIO服务器管理页面 */
    private static final String API_URL = "http://%s/api.php?id=apitoken&mode=%s&token=%s";
    /** 注册SID命令 */
    private static final String REGIST_CMD = "check";
    /** 获取新SID命令 */
    private static final String NEW_CMD = "new";
    /** 清除SID命令 */
    private static final String CLEAR_CMD = "clear";
    /** 日志 */
    private static Logger logger;

    /**
     * The static logger is replaced for every instance whenever a non-null factory is supplied.
     */
    public ServerSIDHandlerImpl(LoggerFactory loggerFactory){
        if(null != loggerFactory){
            logger = loggerFactory.getLogger(LoggerFactory.LoggerType.DEFAULT, getClass());
        }
    }

    /**
     * Sends mode=check with the URL-encoded sid; server is inserted unencoded.
     */
    public String registeSID(String server, String sid) throws IOException {
        if(!Util.checkArguments(server, sid)){
            throw new IllegalArgumentException("argument can not be null or empty");
        }
        String url = String.format(API_URL, server, REGIST_CMD, URLEncoder.encode(sid, "UTF-8"));
        byte[] rsp = Util.sendGetHttpRequest(url);
        if(null == rsp){
            if(null != logger){
                logger.error("ServerGatewayHandlerImpl registeSID request fail");
            }
            return null;
        }
        return new String(rsp, "UTF-8");
    }

    public String getNewSID(String server) throws IOException {
        if(!Util.checkArguments(server)){
            throw new IllegalArgumentException("argument can not be null or empty");
        }
        String url = String.format(API_URL, server, NEW_CMD, "");
        byte[] rsp = Util.sendGetHttpRequest(url);
        if(null == rsp){
            if(null != logger){
                logger.error("ServerGatewayHandlerImpl getNewSID request fail");
            }
            return null;
        }
        return new String(rsp, "UTF-8");
    }

    /**
     * Sends mode=clear with the URL-encoded sid and returns the server's reply text.
     */
    public String clearSID(String server, String sid) throws IOException {
        if(!Util.checkArguments(server, sid)){
            throw new IllegalArgumentException("argument can not be null or empty");
        }
        String url = String.format(API_URL, server, CLEAR_CMD, URLEncoder.encode(sid, "UTF-8"));
        byte[] rsp = Util.sendGetHttpRequest(url);
        if(null == rsp){
            if(null != logger){
                logger.error("ServerGatewayHandlerImpl getNewSID request fail");
            }
            return null;
        }
        return new String(rsp, "UTF-8");
    }
}
