/*
 * Checked exception for failed hub exchanges: a bad token HTTP status, no identity found, a failed
 * auth, or an oa error reply.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.logitecharmony;

public class LogitecHarmonyXmlException extends Exception {

	private static final long serialVersionUID = 3054928825133300490L;

	public LogitecHarmonyXmlException(String msg) {
		super(msg);
	}
	
	public LogitecHarmonyXmlException(String msg, Throwable t) {
		super(msg, t);
	}
	
	public LogitecHarmonyXmlException(Throwable t) {
		super(t);
	}
}
