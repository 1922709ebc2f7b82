/*
 * Carries one gateway system variable as plain strings. Its gateway field names the owning gateway
 * as text, and fields stay null until set.
 */
package com.jalsavik.aiocore.bean;

/**
 * A system variable of a gateway, as the resolver reads it.
 */
public class SysvarBean extends BasicBean {

	private String type;
	private String id;
	private String address;
	private String data;
	private String gateway;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getGateway() {
		return gateway;
	}

	public void setGateway(String gateway) {
		this.gateway = gateway;
	}

}
