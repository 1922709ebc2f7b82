/*
 * Sends HTTP GET commands to a gateway's /command endpoint that manage groups: add, delete,
 * toggle, save the active flag, run and reset. Each returns the gateway's reply decoded as UTF-8.
 * All six methods share one pipeline. The required-argument check throws IllegalArgumentException
 * to the caller. Port and password then get defaults, Util.isValidID validates the id in every
 * method but reset, String.format fills a URL template, and Util.sendGetHttpRequest sends it. An
 * invalid id, a null response or an IOException leads to a logged error and a null result, through
 * the static logger shared by all instances.
 */
package com.jalsavik.aiocore.taskmanager.impl;

import com.jalsavik.aiocore.logger.Logger;
import com.jalsavik.aiocore.logger.LoggerFactory;
import com.jalsavik.aiocore.taskmanager.GatewayGroupHandler;
import com.jalsavik.aiocore.taskmanager.utils.Util;

import java.io.IOException;

public class GatewayGroupHandlerImpl implements GatewayGroupHandler {

  /**
   * Filled as host, port, id, active, triggerIDs, actionIDs, password. The two id lists are passed
   * through as given, with no check or default, so a null list is formatted as the text null.
   */
  private static final String ADD_GROUP_URL = "http://%s:%s/command?XC_FNC=AddGroup&id=%s&active=%s&triggerIDs=%s&actionIDs=%s&XC_PASS=%s";

  private static final String DEL_GROUP_URL = "http://%s:%s/command?XC_FNC=DelGroup&id=%s&XC_PASS=%s";

  /**
   * Unlike the other templates, this one calls toggleEvent and passes the group's id in a
   * parameter named group rather than id.
   */
  private static final String TOGGLE_GROUP_URL = "http://%s:%s/command?XC_FNC=toggleEvent&group=%s&XC_PASS=%s";

  /**
   * Sends only the id and the active flag, without the trigger and action lists that AddGroup
   * carries.
   */
  private static final String SAVE_GROUP_URL = "http://%s:%s/command?XC_FNC=saveGroup&id=%s&active=%s&XC_PASS=%s";

  private static final String DO_GROUP_URL = "http://%s:%s/command?XC_FNC=doGroup&id=%s&XC_PASS=%s";

  /**
   * The fixed type code here is 05, the only part in which this reset template differs from those
   * of the other handlers.
   */
  private static final String RESET_URL = "http://%s:%s/command?XC_FNC=fEEPReset&type=05&XC_PASS=%s";

  /**
   * This field is static, so each constructor given a non-null factory replaces it for every
   * instance; a null factory leaves the previous value, which may be null.
   */
  private static Logger logger;

  public GatewayGroupHandlerImpl(LoggerFactory loggerFactory) {
    if (loggerFactory != null) {
      logger = loggerFactory.getLogger(LoggerFactory.LoggerType.DEFAULT, getClass());
    }
  }

  @Override
  public String addGroup(String ipaddr, String port, String pwd, String id, int active, String triggerIDs, String actionIDs) {
    try {
      // Only host and id are required here, so triggerIDs and actionIDs may arrive null or empty.
      if (!Util.checkArguments(ipaddr, id)) {
        throw new IllegalArgumentException("argument can not be null or empty");
      }

      // A null or empty port falls back to 80; a null password becomes empty so that the query
      // ends in XC_PASS= rather than the text null.
      if (port == null || port.length() <= 0) {
        port = "80";
      }
      if (pwd == null) {
        pwd = "";
      }

      // A malformed id returns null after logging, while a missing id is refused above with an
      // exception that escapes the IOException catch.
      if (!Util.isValidID(id)) {
        if (logger != null) {
          logger.error("GatewayEventHandlerImpl id invalid");
        }
        return null;
      }

      // active is an int, so %s writes its decimal form; for example, active 0 gives active=0 in
      // the query.
      String url = String.format(ADD_GROUP_URL, ipaddr, port, id, active, triggerIDs, actionIDs, pwd);
      byte[] rsp = Util.sendGetHttpRequest(url);
      if (rsp == null) {
        if (logger != null) {
          logger.error("GatewayGroupHandlerImpl addGroup request fail");
        }
        return null;
      }

      // The charset-name constructor declares UnsupportedEncodingException, an IOException, so a
      // decoding failure also ends in the catch below.
      return new String(rsp, "UTF-8");

    } catch (IOException e) {
      if (logger != null) {
        logger.error("GatewayGroupHandlerImpl addGroup error", e);
      }
      return null;
    }
  }

  @Override
  public String delGroup(String ipaddr, String port, String pwd, String id) {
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

      String url = String.format(DEL_GROUP_URL, ipaddr, port, id, pwd);
      byte[] rsp = Util.sendGetHttpRequest(url);
      if (rsp == null) {
        if (logger != null) {
          logger.error("GatewayGroupHandlerImpl delGroup request fail");
        }
        return null;
      }

      return new String(rsp, "UTF-8");

    } catch (IOException e) {
      if (logger != null) {
        logger.error("GatewayGroupHandlerImpl delGroup error", e);
      }
      return null;
    }
  }

  @Override
  public String toggleGroup(String ipaddr, String port, String pwd, String id) {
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

      // The id fills the group parameter of the toggle template, so it must be the same id used
      // for the group in addGroup.
      String url = String.format(TOGGLE_GROUP_URL, ipaddr, port, id, pwd);
      byte[] rsp = Util.sendGetHttpRequest(url);
      if (rsp == null) {
        if (logger != null) {
          logger.error("GatewayGroupHandlerImpl toggleGroup request fail");
        }
        return null;
      }

      return new String(rsp, "UTF-8");

    } catch (IOException e) {
      if (logger != null) {
        logger.error("GatewayGroupHandlerImpl toggleGroup error", e);
      }
      return null;
    }
  }

  @Override
  public String saveGroup(String ipaddr, String port, String pwd, String id, int active) {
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

      // The arguments follow the template order id, active, password.
      String url = String.format(SAVE_GROUP_URL, ipaddr, port, id, active, pwd);
      byte[] rsp = Util.sendGetHttpRequest(url);
      if (rsp == null) {
        if (logger != null) {
          logger.error("GatewayGroupHandlerImpl saveGroup request fail");
        }
        return null;
      }

      return new String(rsp, "UTF-8");

    } catch (IOException e) {
      if (logger != null) {
        logger.error("GatewayGroupHandlerImpl saveGroup error", e);
      }
      return null;
    }
  }

  @Override
  public String doGroup(String ipaddr, String port, String pwd, String id) {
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

      String url = String.format(DO_GROUP_URL, ipaddr, port, id, pwd);
      byte[] rsp = Util.sendGetHttpRequest(url);
      if (rsp == null) {
        if (logger != null) {
          logger.error("GatewayGroupHandlerImpl doGroup request fail");
        }
        return null;
      }
      return new String(rsp, "UTF-8");

    } catch (IOException e) {
      if (logger != null) {
        logger.error("GatewayGroupHandlerImpl doGroup error", e);
      }
      return null;
    }
  }

  @Override
  public String reset(String ipaddr, String port, String pwd) {
    try {
      // Reset takes no id, so only the host is required and the id validation step is skipped.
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
          logger.error("GatewayGroupHandlerImpl reset request fail");
        }
        return null;
      }
      return new String(rsp, "UTF-8");

    } catch (IOException e) {
      if (logger != null) {
        logger.error("GatewayGroupHandlerImpl reset error", e);
      }
      return null;
    }
  }
}
