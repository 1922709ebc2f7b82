/*
 * Sends requests to the home controller and turns its replies into typed results or exceptions.
 * Each public call checks the ip, then sendCMDRequest builds the /cmd address, stamps the request
 * with the last known configuration version and hands it to VersionHandler; the returned
 * BaseResponse is matched by type, and a reply of any other type becomes an RWEControlException.
 * login is the only call that records the configuration version, so a login must report a positive
 * version before later requests carry one. Update polling goes separately through sendUdpRequest
 * to the /upd address.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.handler;

import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.exception.RWEAuthException;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.exception.RWEConfigException;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.exception.RWEControlException;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.exception.RWERequestException;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.exception.RWESessionException;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.exception.RWEVersionException;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.notification.NotificationList;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.request.BaseRequest;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.request.GetAllLogicalDeviceStatesRequest;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.request.GetAllPhysicalDeviceStatesRequest;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.request.GetEntitiesRequest;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.request.LoginRequest;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.request.NotificationRequest;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.request.SetActuatorStatesRequest;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.response.AcknowledgeResponse;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.response.AuthenticationErrorResponse;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.response.BaseResponse;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.response.ControlResultResponse;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.response.GenericSHCErrorResponse;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.response.GetAllLogicalDeviceStatesResponse;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.response.GetAllPhysicalDeviceStatesResponse;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.response.GetEntitiesResponse;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.response.LoginResponse;
import com.jalsavik.aiocore.logger.Logger;
import com.jalsavik.aiocore.logger.LoggerFactory;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class ControlHandler {

	/**
	 * Error text from AuthenticationErrorResponse that login maps to RWEAuthException.
	 */
	private static final String INVALID_CREDENTIALS = "InvalidCredentials";
	/**
	 * Result text marking a stale configuration; getAllLogicalDeviceStates and setActuatorStates
	 * map it to RWEConfigException.
	 */
	private static final String INVALID_CONFIG = "ConfigurationOutOfDate";
	private static final String CMD_URL = "https://%s:%s/cmd";
	private static final String UPD_URL = "https://%s:%s/upd";

	/**
	 * Does the transport for both /cmd and /upd calls and supplies the value returned by
	 * getVersion.
	 */
	private final VersionHandler versionHandler;
	/**
	 * Configuration version from the last login reply that reported one; -1 means none yet, and
	 * sendCMDRequest stamps requests only when the value is positive.
	 */
	private int currentConfig = -1;
	protected Logger logger;
	
	/**
	 * The VersionHandler gets the factory even when it is null; without a factory the logger stays
	 * null, which is why the log call in getAllLogicalDeviceStates checks it.
	 */
	public ControlHandler(LoggerFactory loggerFactory){
		this.versionHandler = new VersionHandler(loggerFactory);
		if(loggerFactory != null) {
			this.logger = loggerFactory.getLogger(LoggerFactory.LoggerType.DEFAULT, ControlHandler.class);
		}
	}

	/**
	 * Logs in and records the configuration version the controller reports. A non-empty version is
	 * written into the request first; a null or empty version leaves whatever the request already
	 * holds.
	 */
	public LoginResponse login(String ip, String port, UUID clientUUID, LoginRequest request, String version) throws NoSuchAlgorithmException, UnsupportedEncodingException, RWESessionException, RWERequestException, RWEVersionException, RWEAuthException, RWEControlException {

		// A null or empty ip throws IllegalArgumentException before any request is sent; port is
		// not checked.
		if (ip == null || ip.length() <= 0) {
			throw new IllegalArgumentException("argument ip can not be null or empty");
		}
		if(version != null && version.length() > 0) {
			request.setVersion(version);
		}
		
		BaseResponse response = this.sendCMDRequest(clientUUID, ip,port, request);

		// Any authentication error ends the login: InvalidCredentials becomes RWEAuthException,
		// and every other error text, including null, becomes RWEControlException.
		if (response instanceof AuthenticationErrorResponse) {
			AuthenticationErrorResponse authErrResponse = (AuthenticationErrorResponse) response;
			String error = authErrResponse.getError();
			if(error != null && error.equals(INVALID_CREDENTIALS)) {
				throw new RWEAuthException("invalid credentials");
			}
			throw new RWEControlException("not a normal login response");
		} 
		
		// Read before the type check, so a reply that then fails at the end still updates the
		// version; a reply reporting 42 sets currentConfig to 42, while 0 or a negative value
		// keeps the previous one.
		int config = response.getCurrentConfigurationVersion();
		if(config > 0) {
			this.currentConfig = config;
		}

		if (response instanceof LoginResponse) {
			return (LoginResponse) response;
		}

		throw new RWEControlException("not a normal login response");
	}

	/**
	 * Fetches all logical device states. The reply's result text is checked before returning:
	 * ConfigurationOutOfDate becomes RWEConfigException, and any other result, including null, is
	 * returned unchanged.
	 */
	public GetAllLogicalDeviceStatesResponse getAllLogicalDeviceStates(String ip, String port, UUID clientUUID, GetAllLogicalDeviceStatesRequest request) throws RWESessionException, RWERequestException, RWEVersionException, RWEConfigException, RWEControlException {
		
		if (ip == null || ip.length() <= 0) {
			throw new IllegalArgumentException("argument ip can not be null or empty");
		}
		
		if(logger!=null) {
			logger.info("RWE Smart home send GetAllLogicalDeviceStatesRequest");
		}
		
		BaseResponse response = this.sendCMDRequest(clientUUID, ip,port, request);

		if (response instanceof GetAllLogicalDeviceStatesResponse) {
			GetAllLogicalDeviceStatesResponse getResponse = (GetAllLogicalDeviceStatesResponse) response;
			String result = getResponse.getResult();
			if(result != null && result.equals(INVALID_CONFIG)) {
				throw new RWEConfigException(INVALID_CONFIG);
			}
			return getResponse;
		} 

		throw new RWEControlException("not a normal GetAllLogicalDeviceStatesResponse");
	}

	/**
	 * Sends actuator changes and applies the same ConfigurationOutOfDate check as
	 * getAllLogicalDeviceStates.
	 */
	public ControlResultResponse setActuatorStates(String ip, String port, UUID clientUUID, SetActuatorStatesRequest request) throws RWESessionException, RWERequestException, RWEVersionException, RWEConfigException, RWEControlException {

		if (ip == null || ip.length() <= 0) {
			throw new IllegalArgumentException("argument ip can not be null or empty");
		}
		
		BaseResponse response = this.sendCMDRequest(clientUUID, ip,port, request);

		if (response instanceof ControlResultResponse) {
			ControlResultResponse value = (ControlResultResponse) response;
			String result = value.getResult();
			if(result != null && result.equals(INVALID_CONFIG)) {
				throw new RWEConfigException(INVALID_CONFIG);
			}
			return value;
		} else if(response instanceof GenericSHCErrorResponse) {
			throw new RWEControlException("setActuatorStates execeution error", true);
		}
		
		throw new RWEControlException("not a normal GetAllLogicalDeviceStatesResponse");
	}
	
	/**
	 * Fetches all physical device states; unlike the logical call it checks no result text, and
	 * any reply of the right type is returned.
	 */
	public GetAllPhysicalDeviceStatesResponse getAllPhysicalDeviceStates(String ip, String port, UUID clientUUID, GetAllPhysicalDeviceStatesRequest request) throws RWESessionException, RWERequestException, RWEVersionException, RWEControlException {
		
		if (ip == null || ip.length() <= 0) {
			throw new IllegalArgumentException("argument ip can not be null or empty");
		}
		
		BaseResponse response = this.sendCMDRequest(clientUUID, ip,port, request);

		if (response instanceof GetAllPhysicalDeviceStatesResponse) {
			return (GetAllPhysicalDeviceStatesResponse) response;
		}
		
		throw new RWEControlException("not a normal GetAllPhysicalDeviceStatesResponse");
	}
	
	/**
	 * Fetches the entities, returning the reply only if it is a GetEntitiesResponse.
	 */
	public GetEntitiesResponse getEntities(String ip, String port, UUID clientUUID, GetEntitiesRequest request) throws RWESessionException, RWERequestException, RWEVersionException, RWEControlException {
		
		if (ip == null || ip.length() <= 0) {
			throw new IllegalArgumentException("argument ip can not be null or empty");
		}
		
		BaseResponse response = this.sendCMDRequest(clientUUID, ip,port, request);
		if (response instanceof GetEntitiesResponse) {
			return (GetEntitiesResponse) response;
		}
		
		throw new RWEControlException("not a normal GetEntitiesResponse");
	}
	
	/**
	 * Sends a notification request and expects an AcknowledgeResponse back.
	 */
	public AcknowledgeResponse sendNotificationRequest(String ip, String port, UUID clientUUID, NotificationRequest request) throws RWESessionException, RWERequestException, RWEVersionException, RWEControlException {
		
		if (ip == null || ip.length() <= 0) {
			throw new IllegalArgumentException("argument ip can not be null or empty");
		}
		
		BaseResponse response = this.sendCMDRequest(clientUUID, ip,port, request);
		if (response instanceof AcknowledgeResponse) {
			return (AcknowledgeResponse) response;
		}
		
		throw new RWEControlException("not a normal AcknowledgeResponse");
	}
	
	/**
	 * Polls the /upd address for pending notifications; this path neither stamps nor reads a
	 * configuration version, and a null list becomes RWEControlException.
	 */
	public NotificationList sendUpdateRequest(String ip, String port, UUID clientUUID) throws RWERequestException, RWEControlException {
		
		if (ip == null || ip.length() <= 0) {
			throw new IllegalArgumentException("argument ip can not be null or empty");
		}
		
		NotificationList response = this.sendUdpRequest(clientUUID, ip, port);
		if(response!=null) {
			return response;
		}
		
		throw new RWEControlException("not a normal NotificationList");
	}

	/**
	 * Returns -1 until a login reply has reported a positive configuration version.
	 */
	public int getCurrentConfig(){
		return this.currentConfig;
	}

	public String getVersion(){
		return this.versionHandler.getVersion();
	}
	
	/**
	 * Builds the /upd address and passes only the client id and that address to
	 * VersionHandler.sendUpdRequest.
	 */
	protected NotificationList sendUdpRequest(UUID clientUUID, String ip, String port) throws RWERequestException {
		
		String url = String.format(UPD_URL, ip, port);
		NotificationList response = this.versionHandler.sendUpdRequest(clientUUID, url);
		return response;
	}

	/**
	 * Shared path of every /cmd call, login included, so a repeated login also carries the version
	 * stored by the previous one.
	 */
	protected BaseResponse sendCMDRequest(UUID clientUUID, String ip,String port, BaseRequest request) throws RWESessionException, RWERequestException, RWEVersionException {

		String url = String.format(CMD_URL, ip, port);
		// Leaves the request untouched while no positive version is known, for example before the
		// first login.
		if(this.currentConfig > 0) {
			request.setBasedOnConfigVersion(this.currentConfig);
		}
		BaseResponse response = this.versionHandler.sendRequest(clientUUID, url, request);
		return response;
	}

	

}
