/*
 * Holds shared response markers; the server access-denied text is the failure marker followed by a
 * fixed message.
 */
package com.jalsavik.aiocore.taskmanager;

public interface TaskManager {
	public static final String GATEWAY_SUCCESS_RSP ="{XC_SUC}";
	public static final String GATEWAY_FAIL_RSP    ="{XC_ERR}";
	public static final String GATEWAY_AUTH_RSP    ="{XC_AUT}";
	public static final CharSequence SERVER_AUTH_RSP = ""
		+ GATEWAY_FAIL_RSP + "access denied ";

}
