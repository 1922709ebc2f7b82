/*
 * Sends HTTP GET commands to a gateway's /command endpoint that add, delete and reset events, and
 * returns the reply body decoded as UTF-8. Each method first checks its required arguments; a
 * refusal throws IllegalArgumentException to the caller. It then defaults the port to 80 and a
 * null password to empty, validates the id (except in reset), formats a URL template and sends it
 * through Util.sendGetHttpRequest. An invalid id, a null response or an IOException is logged
 * through the shared static logger and returns null.
 */
package com.jalsavik.aiocore.taskmanager.impl;

import com.jalsavik.aiocore.logger.Logger;
import com.jalsavik.aiocore.logger.LoggerFactory;
import com.jalsavik.aiocore.taskmanager.GatewayEventHandler;
import com.jalsavik.aiocore.taskmanager.utils.Util;

import java.io.IOException;

public class GatewayEventHandlerImpl implements GatewayEventHandler {

  /**
   * The template expects id, active, type, code in that order. addEvent's parameter list puts type
   * before active, so the format call reorders the two to match.
   */
  private static final String ADD_EVENT_URL = "http://%s:%s/command?XC_FNC=AddEvent&id=%s&active=%s&type=%s&code=%s&XC_PASS=%s";

  private static final String DEL_EVENT_URL = "http://%s:%s/command?XC_FNC=DelEvent&id=%s&XC_PASS=%s";

  /**
   * This is the same reset command as in the other gateway handlers except for the type code,
   * which is 02 here.
   */
  private static final String RESET_URL = "http://%s:%s/command?XC_FNC=fEEPReset&type=02&XC_PASS=%s";

  /**
   * This field is static and shared by all instances; each constructor given a non-null factory
   * replaces it, so log calls check it for null first.
   */
  private static Logger logger;

  public GatewayEventHandlerImpl(LoggerFactory loggerFactory) {
    if (loggerFactory != null) {
      logger = loggerFactory.getLogger(LoggerFactory.LoggerType.DEFAULT, getClass());
    }
  }

  @Override
  public String addEvent(String ipaddr, String port, String pwd, String id, String type, int active, String code) {
    try {
      // Here type and code are required along with host and id. active is an int, so %s prints its
      // decimal form; for example, 1 becomes active=1.
      if (!Util.checkArguments(ipaddr, id, type, code)) {
        throw new IllegalArgumentException("argument can not be null or empty");
      }

      if (port == null || port.length() <= 0) {
        port = "80";
      }
      if (pwd == null) {
        pwd = "";
      }

      // A malformed id returns null with a logged error, while a missing id is refused above with
      // an exception, so callers see two different failure modes.
      if (!Util.isValidID(id)) {
        if (logger != null) {
          logger.error("GatewayEventHandlerImpl id invalid");
        }
        return null;
      }

      String url = String.format(ADD_EVENT_URL, ipaddr, port, id, active, type, code, pwd);
      byte[] rsp = Util.sendGetHttpRequest(url);
      if (rsp == null) {
        if (logger != null) {
          logger.error("GatewayEventHandlerImpl addEvent request fail");
        }
        return null;
      }

      // The charset-name constructor can throw UnsupportedEncodingException, an IOException, so
      // decoding failures also end in the catch and return null.
      return new String(rsp, "UTF-8");

    } catch (IOException e) {
      if (logger != null) {
        logger.error("GatewayEventHandlerImpl addEvent error", e);
      }
      return null;
    }

  }

  @Override
  public String delEvent(String ipaddr, String port, String pwd, String id) {
    try {
      if (!Util.checkArguments(ipaddr, id)) {
        throw new IllegalArgumentException("argument can not be null or empty");
      }

      if (port == null || port.length() <= 0) {
        port = "80";
      }
      if (pwd == null) {
        pwd = "";
      }

      if (!Util.isValidID(id)) {
        if (logger != null) {
          logger.error("GatewayEventHandlerImpl id invalid");
        }
        return null;
      }

      String url = String.format(DEL_EVENT_URL, ipaddr, port, id, pwd);
      byte[] rsp = Util.sendGetHttpRequest(url);
      if (rsp == null) {
        if (logger != null) {
          logger.error("GatewayEventHandlerImpl delEvent request fail");
        }
        return null;
      }

      return new String(rsp, "UTF-8");

    } catch (IOException e) {
      if (logger != null) {
        logger.error("GatewayEventHandlerImpl delEvent error", e);
      }
      return null;
    }
  }

  @Override
  public String reset(String ipaddr, String port, String pwd) {
    try {
      // Reset has no id, so only the host is required and no id validation follows.
      if (!Util.checkArguments(ipaddr)) {
        throw new IllegalArgumentException("argument can not be null or empty");
      }

      if (port == null || port.length() <= 0) {
        port = "80";
      }
      if (pwd == null) {
        pwd = "";
      }

      String url = String.format(RESET_URL, ipaddr, port, pwd);
      byte[] rsp = Util.sendGetHttpRequest(url);
      if (rsp == null) {
        if (logger != null) {
          logger.error("GatewayEventHandlerImpl reset request fail");
        }
        return null;
      }
      return new String(rsp, "UTF-8");

    } catch (IOException e) {
      if (logger != null) {
        logger.error("GatewayEventHandlerImpl reset error", e);
      }
      return null;
    }
  }
}
