/*
 * Carries one camera's configuration as plain strings, each read and written only through its own
 * getter and setter, with no checks or conversion. Every field is null until its setter runs, and
 * port and version stay text, so parsing them into numbers falls to whoever reads the bean.
 */
package com.jalsavik.aiocore.bean;

/**
 * A configured camera, as the resolver reads it. useMJPEG is "true" for a camera read as an MJPEG stream.
 */
public class CamBean extends BasicBean {

	private String type;
	private String id;
	private String ip;
	/**
	 * Kept apart from ip as text, not as an int, so a missing port is null rather than zero.
	 */
	private String port;
	private String username;
	private String password;
	private String version;
	private String selectedtype;
	private String selectedversion;
	private String useMJPEG;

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

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getSelectedtype() {
		return selectedtype;
	}

	public void setSelectedtype(String selectedtype) {
		this.selectedtype = selectedtype;
	}

	public String getSelectedversion() {
		return selectedversion;
	}

	public void setSelectedversion(String selectedversion) {
		this.selectedversion = selectedversion;
	}

	public String getUseMJPEG() {
		return useMJPEG;
	}

	/**
	 * Stored as given: any string, or null, is kept unchanged.
	 */
	public void setUseMJPEG(String useMJPEG) {
		this.useMJPEG = useMJPEG;
	}

}
