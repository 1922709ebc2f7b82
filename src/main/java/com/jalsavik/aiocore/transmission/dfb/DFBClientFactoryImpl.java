/*
 * Returns a new DfbClientImpl for DEFAULT and null for any other type; a null type throws
 * NullPointerException from the switch.
 */
package com.jalsavik.aiocore.transmission.dfb;

public class DFBClientFactoryImpl implements DfbClientFactory {

	@Override
	public DfbClient getDfbClient(DfbClientType type) {
		DfbClient client=null;
		switch (type) {
		case DEFAULT:
			client=new DfbClientImpl();
			break;

		default:
			break;
		}
		return client;
	}

}
