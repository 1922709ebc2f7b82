/*
 * Fetches a gateway's complete parameter and state dump over HTTP and turns that JSON into a
 * GatewayTaskDataSet. getAll returns the raw UTF-8 response text, which callers can then pass to
 * getDataSet; the two methods share no state apart from the static logger. getDataSet sorts array
 * entries by their "sys" field into action, event, group or task maps keyed by id.
 */
package com.jalsavik.aiocore.taskmanager.impl;

import com.jalsavik.aiocore.logger.Logger;
import com.jalsavik.aiocore.logger.LoggerFactory;
import com.jalsavik.aiocore.taskmanager.GatewayTaskManagerHandler;
import com.jalsavik.aiocore.taskmanager.datastructure.Action;
import com.jalsavik.aiocore.taskmanager.datastructure.Event;
import com.jalsavik.aiocore.taskmanager.datastructure.GatewayTaskDataSet;
import com.jalsavik.aiocore.taskmanager.datastructure.Group;
import com.jalsavik.aiocore.taskmanager.datastructure.Task;
import com.jalsavik.aiocore.taskmanager.utils.Util;

import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 网关服务操作具体业务实现
 */
public class GatewayTaskManagerHandlerImpl implements GatewayTaskManagerHandler {
    /** 返回所有参数和状态 */
    private static final String GETALL_URL = "http://%s:%s/command?XC_FNC=GetAll&XC_PASS=%s";
    /** 日志 */
    private static Logger logger;

    /**
     * The logger is static, so each construction with a non-null factory replaces it for every
     * instance; a null factory keeps whatever logger is already set, possibly none, which is why
     * every log call checks for null.
     */
    public GatewayTaskManagerHandlerImpl(LoggerFactory loggerFactory){
        if(null != loggerFactory){
            logger = loggerFactory.getLogger(LoggerFactory.LoggerType.DEFAULT, getClass());
        }
    }

    /**
     * Builds the GetAll URL, sends a GET and decodes the body as UTF-8; returns null when the
     * request yields no bytes, while encoding or I/O exceptions propagate.
     */
    public String getAll(String ip, String port, String password) throws IOException {
        if(!Util.checkArguments(ip)){
            throw new IllegalArgumentException("argument can not be null or empty");
        }
        if(null == port || port.length() <= 0){
            port = "80";
        }
        if(null == password){
            password = "";
        }
        // Only the password is URL-encoded; ip and port are inserted as given.
        String url = String.format(GETALL_URL, ip, port, URLEncoder.encode(password, "UTF-8"));
        byte[] rsp = Util.sendGetHttpRequest(url);

        if(null == rsp){
            if(null != logger){
                logger.error("GatewayTaskManagerHandlerImpl getAll request fail");
            }
            return null;
        }
        return new String(rsp, "UTF-8");
    }

    /**
     * Returns null when the array is empty, and otherwise a data set holding every entry that
     * parsed.
     */
    public GatewayTaskDataSet getDataSet(String data) throws JSONException {
        if(!Util.checkArguments(data)){
            throw new IllegalArgumentException("argument can not be null or empty");
        }
        // Wrapping the input as the value of "data" lets JSONObject parse a top-level array such
        // as [{"sys":"Task",...}]; non-array input makes getJSONArray throw JSONException to the
        // caller.
        String strJsonData = String.format("{\"data\": %s}", data);
        JSONTokener jsonTokener = new JSONTokener(strJsonData);
        JSONObject jsonObject = new JSONObject(jsonTokener);
        JSONArray jsonData = jsonObject.getJSONArray("data");
        if(jsonData.length() > 0){
            GatewayTaskDataSet result = new GatewayTaskDataSet();
            for(int i = 0; i < jsonData.length(); i++){
                // Each entry parses inside its own try, so a missing key makes getString throw,
                // and only that entry is logged and dropped.
                try{
                    JSONObject item = jsonData.getJSONObject(i);
                    String sys = item.getString("sys");
                    if(null == sys || sys.length() <= 0){
                        continue;
                    }
                    // The sys match ignores case, and entries with any other sys value are skipped
                    // silently.
                    if(sys.equalsIgnoreCase("Action")){
                        Action action = new Action(item.getString("id"), item.getString("type"),
                                item.getString("code"), item.getString("rf"), item.getString("ir"));
                        // Entries are keyed by id, so a later entry with the same id overwrites an
                        // earlier one of the same kind.
                        result.actions.put(action.id, action);
                    }else if(sys.equalsIgnoreCase("Event")){
                        Event event = new Event(item.getString("id"), item.getString("type"),
                                item.getString("active"), item.getString("code"));
                        result.events.put(event.id, event);
                    }else if(sys.equalsIgnoreCase("Group")){
                        Group group = new Group(item.getString("id"), item.getString("active"),
                                item.getString("triggerids"), item.getString("actionids"));
                        result.groups.put(group.id, group);
                    }else if(sys.equalsIgnoreCase("Task")){
                        Task task = new Task(item.getString("id"), item.getString("active"),
                                item.getString("days"), item.getString("time"),
                                item.getString("dateStart"), item.getString("dateEnd"));
                        result.tasks.put(task.id, task);
                    }
                }catch (Exception e){
                    if(null != logger){
                        logger.error("parse get all data error.", e);
                    }
                }
            }
            return result;
        }else{
            return null;
        }
    }
}
