/*
 * Manages event entries on an AIO server through its aioGatewayEdit API, and parses the server's
 * event list into a ServerTaskDataSet keyed by gop_index. Every request URL is built from one
 * template of server, command, URL-encoded token and gop_id. Read and remove calls use GET, while
 * adding posts a form body to the URL. Request methods catch their own failures and return null,
 * so callers see only the response text or null; argument checks throw before any request is made.
 * getDataSet is meant for the text that getAllAction returns.
 */
package com.jalsavik.aiocore.taskmanager.impl;

import com.jalsavik.aiocore.logger.Logger;
import com.jalsavik.aiocore.logger.LoggerFactory;
import com.jalsavik.aiocore.taskmanager.ServerEventHandler;
import com.jalsavik.aiocore.taskmanager.datastructure.ServerEvent;
import com.jalsavik.aiocore.taskmanager.datastructure.ServerTaskDataSet;
import com.jalsavik.aiocore.taskmanager.utils.Util;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * AIO服务器操作事件接口实现
 */
public class ServerEventHandlerImpl implements ServerEventHandler {
    /** AIO服务器管理页面 */
    private static final String API_URL = "http://%s/api.php?id=aioGatewayEdit&com=%s&XC_TOKEN=%s&gop_id=%s";
    /** 服务器上增加事件扩展属性格式 */
    private static final String ADD_CMD_EXTENSION =
            "gop_tver=2" +
            "&gop_tgroup=0" +
            "&gop_index=%s" +
            "&gop_name=" +
            "&gop_type=email" +
            "&gop_ttriker=%s" +
            "&gop_taction=%s" +
            "&gop_enable=%s" +
            "&gop_vals=%s" +         // 短消息部分
            "&gop_vall=%s";          // 长消息部分
    /** 默认事件组 */
    private static final String DEFAULT_GROUPID = "add";
    /** 删除一条事件命令 */
    private static final String DEL_CMD = "remove";
    /** 删除所有事件命令 */
    private static final String DEL_ALL_CMD = "removeall";
    /** 获取所有事件命令 */
    private static final String GET_CMD = "read";
    /** 增加一条事件命令 */
    private static final String ADD_CMD = "write";
    /** 日志 */
    private static Logger logger;

    /**
     * The static logger is shared by all instances, and each construction with a non-null factory
     * replaces it.
     */
    public ServerEventHandlerImpl(LoggerFactory loggerFactory){
        if(null != loggerFactory){
            logger = loggerFactory.getLogger(LoggerFactory.LoggerType.DEFAULT, getClass());
        }
    }

    /**
     * Removes the entry whose gop_id is groupID. server goes into the URL unencoded and may carry
     * a port, while sid and groupID are URL-encoded.
     */
    public String deleteAction(String server, String sid, String groupID) {
        if(!Util.checkArguments(server, sid, groupID)){
            throw new IllegalArgumentException("argument can not be null or empty");
        }
        try{
            String url = String.format(API_URL, server, DEL_CMD, URLEncoder.encode(sid, "UTF-8"),
                    URLEncoder.encode(groupID, "UTF-8"));
            byte[] rsp = Util.sendGetHttpRequest(url);
            if(null == rsp){
                if(null != logger){
                    logger.error("ServerEventHandlerImpl deleteAction request fail");
                }
                return null;
            }
            return new String(rsp, "UTF-8");
        }catch(Exception e){
            if(null != logger){
                logger.error("ServerEventHandlerImpl deleteAction error", e);
            }
            return null;
        }
    }

    public String deleteAllAction(String server, String sid) {
        if(!Util.checkArguments(server, sid)){
            throw new IllegalArgumentException("argument can not be null or empty");
        }
        try{
            String url = String.format(API_URL, server, DEL_ALL_CMD, URLEncoder.encode(sid, "UTF-8"), "");
            byte[] rsp = Util.sendGetHttpRequest(url);
            if(null == rsp){
                if(null != logger){
                    logger.error("ServerEventHandlerImpl deleteAllAction request fail");
                }
                return null;
            }
            return new String(rsp, "UTF-8");
        }catch(Exception e){
            if(null != logger){
                logger.error("ServerEventHandlerImpl deleteAllAction error", e);
            }
            return null;
        }
    }

    public String getAllAction(String server, String sid) {
        if(!Util.checkArguments(server, sid)){
            throw new IllegalArgumentException("argument can not be null or empty");
        }
        try{
            // Same URL shape as removeall but with com=read; the returned text is the input
            // getDataSet expects.
            String url = String.format(API_URL, server, GET_CMD, URLEncoder.encode(sid, "UTF-8"), "");
            byte[] rsp = Util.sendGetHttpRequest(url);
            if(null == rsp){
                if(null != logger){
                    logger.error("ServerEventHandlerImpl getAction request fail");
                }
                return null;
            }
            return new String(rsp, "UTF-8");
        }catch(Exception e){
            if(null != logger){
                logger.error("ServerEventHandlerImpl getAction error", e);
            }
            return null;
        }
    }

    /**
     * fullMessage is the only optional text; active is inserted as a plain integer into
     * gop_enable.
     */
    public String addAction(String server, String sid, String index, String triggerID, String actionID,
                            String shortMessage, String fullMessage, int active) {
        if(!Util.checkArguments(server, sid, index, triggerID, actionID, shortMessage)){
            throw new IllegalArgumentException("argument can not be null or empty");
        }
        // A long message over 256 characters returns null at once, without a request and without
        // logging.
        if(null != fullMessage && fullMessage.length() > 256){
            return null;
        }
        try{
            // gop_id is fixed to "add", so the write command always targets the default group, and
            // the entry fields travel in the POST body.
            String url = String.format(API_URL, server, ADD_CMD, URLEncoder.encode(sid, "UTF-8"), DEFAULT_GROUPID);
            // With index "3", trigger "5", action "7", active 1, short "hi there" and a null full
            // message, the body becomes
            // gop_tver=2&gop_tgroup=0&gop_index=3&gop_name=&gop_type=email&gop_ttriker=5&gop_taction=7&gop_enable=1&gop_vals=hi+there&gop_vall=.
            String body = String.format(ADD_CMD_EXTENSION, URLEncoder.encode(index, "UTF-8"),
                    URLEncoder.encode(triggerID, "UTF-8"), URLEncoder.encode(actionID, "UTF-8"), active,
                    URLEncoder.encode(shortMessage, "UTF-8"),
                    null == fullMessage ? "" : URLEncoder.encode(fullMessage, "UTF-8"));
            byte[] rsp = Util.sendPostHttpRequest(url, body);
            if(null == rsp){
                if(null != logger){
                    logger.error("ServerEventHandlerImpl getAction request fail");
                }
                return null;
            }
            return new String(rsp, "UTF-8");
        }catch(Exception e){
            if(null != logger){
                logger.error("ServerEventHandlerImpl getAction error", e);
            }
            return null;
        }
    }

    /**
     * Unlike the gateway parser, this returns an empty data set rather than null when the array is
     * empty.
     */
    public ServerTaskDataSet getDataSet(String data) throws JSONException {
        if(!Util.checkArguments(data)){
            throw new IllegalArgumentException("argument can not be null or empty");
        }
        // Wraps the input so a top-level JSON array can be read through JSONObject; input that is
        // not an array throws JSONException to the caller.
        String strJsonData = String.format("{\"data\": %s}", data);
        JSONTokener jsonTokener =  new JSONTokener(strJsonData);
        JSONObject jsonObject = new JSONObject(jsonTokener);
        JSONArray jsonData = jsonObject.getJSONArray("data");
        ServerTaskDataSet result = new ServerTaskDataSet();
        if(jsonData.length() > 0) {
            for(int i = 0;i < jsonData.length();i++) {
                /* 每个event数据可转换为ServerEvent，gop_index作为key存放在ServerTaskDataSet的events.*/
                try{
                    JSONObject item = jsonData.getJSONObject(i);
                    // gop_index is the only required field: if it is absent or not an integer,
                    // getInt throws, and the catch below logs the entry and skips it.
                    int gop_index = item.getInt("gop_index");
                    // Entries with a negative index are dropped without logging.
                    if(gop_index < 0){
                        continue;
                    }
                    // Each remaining field is optional and stays null, or 0 for the numeric ones,
                    // when missing; a present value of the wrong type still throws and drops the
                    // whole entry.
                    String gop_id = null;
                    if(item.has("gop_id")){
                        gop_id = item.getString("gop_id");
                    }
                    String gop_gateway = null;
                    if(item.has("gop_gateway")){
                        gop_gateway = item.getString("gop_gateway");
                    }
                    String gop_tver = null;
                    if(item.has("gop_tver")){
                        gop_tver = item.getString("gop_tver");
                    }
                    String gop_tgroup = null;
                    if(item.has("gop_tgroup")){
                        gop_tgroup = item.getString("gop_tgroup");
                    }
                    int gop_ttriker = 0;
                    if(item.has("gop_ttriker")){
                        gop_ttriker = item.getInt("gop_ttriker");
                    }
                    int gop_taction = 0;
                    if(item.has("gop_taction")){
                        gop_taction = item.getInt("gop_taction");
                    }
                    String gop_name = null;
                    if(item.has("gop_name")){
                        gop_name = item.getString("gop_name");
                    }
                    int gop_enable = 0;
                    if(item.has("gop_enable")){
                        gop_enable = item.getInt("gop_enable");
                    }
                    String gop_type = null;
                    if(item.has("gop_type")){
                        gop_type = item.getString("gop_type");
                    }
                    String gop_vals = null;
                    if(item.has("gop_vals")){
                        gop_vals = item.getString("gop_vals");
                    }
                    String gop_vall = null;
                    if(item.has("gop_vall")){
                        gop_vall = item.getString("gop_vall");
                    }
                    String gop_run = null;
                    if(item.has("gop_run")){
                        gop_run = item.getString("gop_run");
                    }

                    ServerEvent event = new ServerEvent(gop_id, gop_gateway, gop_tver, gop_tgroup,
                            gop_ttriker, gop_taction, gop_index, gop_name, gop_enable, gop_type,
                            gop_vals, gop_vall, gop_run);
                    // Events are keyed by gop_index, so duplicates keep the last one parsed.
                    result.events.put(event.gop_index, event);
                }catch (Exception e){
                    if(null != logger){
                        logger.error("parse get all data error.", e);
                    }
                }
            }
        }
        return result;
    }
}
