/*
 * Sends HTTP GET commands to a gateway's /command endpoint that add, delete and reset scheduled
 * tasks, and returns the reply body decoded as UTF-8. Each method checks its required arguments
 * first, and a refusal throws IllegalArgumentException to the caller. It then defaults the port to
 * 80 and a null password to empty, and validates its fields. Next it formats a URL template and
 * sends it through Util.sendGetHttpRequest. Validation failures, a null response or an IOException
 * are logged through the shared static logger and return null.
 */
package com.jalsavik.aiocore.taskmanager.impl;

import com.jalsavik.aiocore.logger.Logger;
import com.jalsavik.aiocore.logger.LoggerFactory;
import com.jalsavik.aiocore.taskmanager.GatewayTaskHandler;
import com.jalsavik.aiocore.taskmanager.utils.Util;

import java.io.IOException;

public class GatewayTaskHandlerImpl implements GatewayTaskHandler {

  /**
   * Filled as host, port, id, active, day, time, dateStart, dateEnd, password. The format call in
   * addTask must keep this order, and values go in verbatim with no URL encoding.
   */
  private static final String ADD_TASK_URL = "http://%s:%s/command?XC_FNC=AddTask&id=%s&active=%s&day=%s&time=%s&dateStart=%s&dateEnd=%s&XC_PASS=%s";

  private static final String DEL_TASK_URL = "http://%s:%s/command?XC_FNC=DelTask&id=%s&XC_PASS=%s";

  private static final String RESET_URL = "http://%s:%s/command?XC_FNC=fEEPReset&type=01&XC_PASS=%s";

  /**
   * This field is static, so all instances share it; each constructor given a non-null factory
   * overwrites it, and every log call checks it for null.
   */
  private static Logger logger;

  public GatewayTaskHandlerImpl(LoggerFactory loggerFactory) {
    if (loggerFactory != null) {
      logger = loggerFactory.getLogger(LoggerFactory.LoggerType.DEFAULT, getClass());
    }
  }

  @Override
  public String addTask(String ipaddr, String port, String pwd, String id, int active, String days, String time, String dateStart,
        String dateEnd) {
    try {
      // All six string arguments are required here. A refusal throws IllegalArgumentException,
      // which the IOException catch below does not catch.
      if (!Util.checkArguments(ipaddr, id, days, time, dateStart, dateEnd)) {
        throw new IllegalArgumentException("argument can not be null or empty");
      }

      if (port == null || port.length() <= 0) {
        port = "80";
      }
      if (pwd == null) {
        pwd = "";
      }

      // Checks run in the order id, days, time, dateStart, dateEnd. The first failure logs the
      // offending value and returns null, so later fields are never examined.
      if (!Util.isValidID(id)) {
        if (logger != null) {
          logger.error("GatewayEventHandlerImpl id invalid " + id);
        }
        return null;
      }
      if (!Util.isValidDays(days)) {
        if (logger != null) {
          logger.error("GatewayEventHandlerImpl days invalid " + days);
        }
        return null;
      }
      if (!Util.isValidTime(time)) {
        if (logger != null) {
          logger.error("GatewayEventHandlerImpl time invalid " + time);
        }
        return null;
      }
      if (!Util.isValidDate(dateStart)) {
        if (logger != null) {
          logger.error("GatewayEventHandlerImpl dateStart invalid " + dateStart);
        }
        return null;
      }
      if (!Util.isValidDate(dateEnd)) {
        if (logger != null) {
          logger.error("GatewayEventHandlerImpl dateEnd invalid " + dateEnd);
        }
        return null;
      }

      // Start and end must either both equal the fixed marker string compared here or both differ
      // from it; a mix is rejected. No ordering between the two dates is checked.
      if ((dateStart.equals("2000-00-00") && !dateEnd.equals("2000-00-00")) || (!dateStart.equals("2000-00-00") &&
            dateEnd.equals("2000-00-00"))) {
        if (logger != null) {
          logger.error("GatewayEventHandlerImpl dateStart and dateEnd invalid " + dateStart + ":" + dateEnd);
        }
        return null;
      }

      // active is an int, so %s writes its decimal form; for example, active 1 gives active=1.
      String url = String.format(ADD_TASK_URL, ipaddr, port, id, active, days, time, dateStart, dateEnd, pwd);
      byte[] rsp = Util.sendGetHttpRequest(url);
      if (rsp == null) {
        if (logger != null) {
          logger.error("GatewayTaskHandlerImpl addTask request fail");
        }
        return null;
      }
      // The charset-name String constructor can throw UnsupportedEncodingException, an
      // IOException, so decoding failures also end in the catch.
      return new String(rsp, "UTF-8");

    } catch (IOException e) {
      if (logger != null) {
        logger.error("GatewayTaskHandlerImpl addTask error", e);
      }
      return null;
    }

  }

  @Override
  public String delTask(String ipaddr, String port, String pwd, String id) {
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

      // Delete validates only the id, unlike addTask, which also checks days, time and both dates.
      if (!Util.isValidID(id)) {
        if (logger != null) {
          logger.error("GatewayEventHandlerImpl id invalid");
        }
        return null;
      }
      String url = String.format(DEL_TASK_URL, ipaddr, port, id, pwd);
      byte[] rsp = Util.sendGetHttpRequest(url);
      if (rsp == null) {
        if (logger != null) {
          logger.error("GatewayTaskHandlerImpl delTask request fail");
        }
        return null;
      }
      return new String(rsp, "UTF-8");

    } catch (IOException e) {
      if (logger != null) {
        logger.error("GatewayTaskHandlerImpl delTask error", e);
      }
      return null;
    }
  }

  @Override
  public String reset(String ipaddr, String port, String pwd) {
    try {
      // Reset has no id, so only the host is required; its template carries the fixed type code
      // 01.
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
          logger.error("GatewayTaskHandlerImpl reset request fail");
        }
        return null;
      }
      return new String(rsp, "UTF-8");

    } catch (IOException e) {
      if (logger != null) {
        logger.error("GatewayTaskHandlerImpl reset error", e);
      }
      return null;
    }
  }

}
