/*
 * Carries one device's configuration as plain strings with a getter and setter each, and no checks
 * or conversion. Every field stays null until set, so a reader must expect null for anything the
 * configuration left out.
 */
package com.jalsavik.aiocore.bean;

/**
 * A configured device, as the resolver reads it.
 */
public class DeviceBean extends BasicBean {

	private String type;
	private String id;
	private String address;
	private String data;
	private String port;
	private String gateway;
	/**
	 * The example passes "admin" and "secret" through these two fields.
	 */
	private String username;
	private String password;
	private String udn;
	/**
	 * Unset in the example; the command's location "living" is matched by the handler's
	 * DeviceProvider, not by this field.
	 */
	private String location;
	private String upnpdesc;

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

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getGateway() {
		return gateway;
	}

	public void setGateway(String gateway) {
		this.gateway = gateway;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUdn() {
		return udn;
	}

	public void setUdn(String udn) {
		this.udn = udn;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getUpnpdesc() {
		return upnpdesc;
	}

	public void setUpnpdesc(String upnpdesc) {
		this.upnpdesc = upnpdesc;
	}

}
