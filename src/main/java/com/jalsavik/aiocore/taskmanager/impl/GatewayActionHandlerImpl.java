/*
 * Builds HTTP GET commands for a gateway's /command endpoint that add, delete, run and reset
 * actions, and returns the gateway's reply as text. Every public method follows the same path. It
 * runs Util.checkArguments on the required arguments, sets defaults for port and password, and
 * validates the id with Util.isValidID, except in reset. It then fills a URL template with
 * String.format, sends it through Util.sendGetHttpRequest and decodes the bytes as UTF-8. An
 * invalid id, a null response or an IOException is logged and returns null. The only shared state
 * is the static logger.
 */
package com.jalsavik.aiocore.taskmanager.impl;

import com.jalsavik.aiocore.logger.Logger;
import com.jalsavik.aiocore.logger.LoggerFactory;
import com.jalsavik.aiocore.taskmanager.GatewayActionHandler;
import com.jalsavik.aiocore.taskmanager.utils.Util;

import java.io.IOException;

public class GatewayActionHandlerImpl implements GatewayActionHandler {

  /**
   * Placeholders are filled in the order host, port, id, type, code, ir, rf, password, so the
   * format call in addAction must pass its values in exactly that order. Values are inserted
   * verbatim, with no URL encoding.
   */
  private static final String ADD_ACTION_URL = "http://%s:%s/command?XC_FNC=AddAction&id=%s&type=%s&code=%s&ir=%s&rf=%s&XC_PASS=%s";

  private static final String DEL_ACTION_URL = "http://%s:%s/command?XC_FNC=DelAction&id=%s&XC_PASS=%s";

  private static final String DO_ACTION_URL = "http://%s:%s/command?XC_FNC=doAction&id=%s&XC_PASS=%s";

  private static final String RESET_URL = "http://%s:%s/command?XC_FNC=fEEPReset&type=03&XC_PASS=%s";

  /**
   * This field is static, so all instances share it. Each constructor given a non-null factory
   * overwrites it, while a null factory leaves whatever an earlier instance set, possibly null;
   * that is why every log call checks for null.
   */
  private static Logger logger;

  public GatewayActionHandlerImpl(LoggerFactory loggerFactory) {
    if (loggerFactory != null) {
      logger = loggerFactory.getLogger(LoggerFactory.LoggerType.DEFAULT, getClass());
    }
  }

  @Override
  public String addAction(String ipaddr, String port, String pwd, String id, String type, String code, String ir, String rf) {
    try {
      // IllegalArgumentException is not an IOException, so it escapes the catch below and reaches
      // the caller instead of becoming a null result.
      if (!Util.checkArguments(ipaddr, id, type)) {
        throw new IllegalArgumentException("argument can not be null or empty");
      }

      if (port == null || port.length() <= 0) {
        port = "80";
      }
      if (pwd == null) {
        pwd = "";
      }
      // ir and rf default to 00 when null, but code gets no default and no check, so a null code
      // is formatted as the text null.
      if (ir == null) {
        ir = "00";
      }
      if (rf == null) {
        rf = "00";
      }

      if (!Util.isValidID(id)) {
        if (logger != null) {
          logger.error("GatewayEventHandlerImpl id invalid");
        }
        return null;
      }

      String url = String.format(ADD_ACTION_URL, ipaddr, port, id, type, code, ir, rf, pwd);
      byte[] rsp = Util.sendGetHttpRequest(url);
      if (rsp == null) {
        if (logger != null) {
          logger.error("GatewayActionHandlerImpl addAction request fail");
        }
        return null;
      }

      // The charset-name String constructor declares UnsupportedEncodingException, a subclass of
      // IOException, so the catch covers decoding as well as the request.
      return new String(rsp, "UTF-8");

    } catch (IOException e) {
      if (logger != null) {
        logger.error("GatewayActionHandlerImpl addAction error", e);
      }
      return null;
    }

  }

  @Override
  public String delAction(String ipaddr, String port, String pwd, String id) {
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

      String url = String.format(DEL_ACTION_URL, ipaddr, port, id, pwd);
      byte[] rsp = Util.sendGetHttpRequest(url);
      if (rsp == null) {
        if (logger != null) {
          logger.error("GatewayActionHandlerImpl delAction request fail");
        }
        return null;
      }

      return new String(rsp, "UTF-8");

    } catch (IOException e) {
      if (logger != null) {
        logger.error("GatewayActionHandlerImpl delAction error", e);
      }
      return null;
    }
  }

  @Override
  public String doAction(String ipaddr, String port, String pwd, String id) {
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

      String url = String.format(DO_ACTION_URL, ipaddr, port, id, pwd);
      byte[] rsp = Util.sendGetHttpRequest(url);
      if (rsp == null) {
        if (logger != null) {
          logger.error("GatewayActionHandlerImpl doAction request fail");
        }
        return null;
      }
      return new String(rsp, "UTF-8");

    } catch (IOException e) {
      if (logger != null) {
        logger.error("GatewayActionHandlerImpl doAction error", e);
      }
      return null;
    }
  }

  /**
   * Reset takes no id, so only the host is checked and no id validation runs; the template carries
   * the fixed type code 03.
   */
  @Override
  public String reset(String ipaddr, String port, String pwd) {
    try {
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
          logger.error("GatewayActionHandlerImpl reset request fail");
        }
        return null;
      }
      return new String(rsp, "UTF-8");

    } catch (IOException e) {
      if (logger != null) {
        logger.error("GatewayActionHandlerImpl reset error", e);
      }
      return null;
    }
  }
}
