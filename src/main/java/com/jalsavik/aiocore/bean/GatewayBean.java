/*
 * Carries one gateway's configuration as plain strings with a getter and setter each, and no
 * checks or conversion. Every field is null until set.
 */
package com.jalsavik.aiocore.bean;

/**
 * A configured gateway, as the resolver reads it.
 */
public class GatewayBean extends BasicBean {

	private String type;
	private String id;
	/**
	 * Unlike DeviceBean's single address, host and port are held in two separate fields here.
	 */
	private String ip;
	private String port;
	private String username;
	private String password;
	private String udn;
	private String version;
	private String configuration;
	private String token;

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

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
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

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getConfiguration() {
		return configuration;
	}

	public void setConfiguration(String configuration) {
		this.configuration = configuration;
	}

	public String getToken() {
		return token;
	}

	/**
	 * Stored as given; nothing here checks or refreshes it.
	 */
	public void setToken(String token) {
		this.token = token;
	}

}
