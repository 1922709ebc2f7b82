/*
 * Factory contract that selects a DfbClient implementation by the nested DfbClientType enum.
 */
package com.jalsavik.aiocore.transmission.dfb;

public interface DfbClientFactory {
	public enum DfbClientType{
		DEFAULT
	}
    public DfbClient getDfbClient(DfbClientType type);
}
