/*
 * Bridges generic device commands and state polling to an RWE SmartHome controller, sending every
 * request through one ControlHandler on port 443 with a client id fixed per instance. Each request
 * path calls login first, which logs in only while the login flag is false; a session error clears
 * the flag and the caller retries once. Device addresses of the form physical:logical are resolved
 * to current logical ids through an id reference set, which is rebuilt from the controller's
 * entity list when the configuration number rises or a command asks for it. Polled states are
 * keyed as logicalId@Type or logicalId@Type:Subtype and then mapped back to the caller's
 * stateDevice names. Point temperatures just sent are held in a short-lived buffer so a poll right
 * after a command returns the new value.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome;

import com.jalsavik.aiocore.Command;
import com.jalsavik.aiocore.ExecuteCommandResultEvent;
import com.jalsavik.aiocore.UpdateStatesResultEvent;
import com.jalsavik.aiocore.device.Device;
import com.jalsavik.aiocore.device.ipdevice.gateways.Gateway;
import com.jalsavik.aiocore.device.ipdevice.gateways.StateDevice;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.entity.AlarmActuatorState;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.entity.DimmerActuatorState;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.entity.GenericDeviceState;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.entity.Location;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.entity.LogicalDeviceState;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.entity.LuminanceSensorState;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.entity.RollerShutterActuatorState;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.entity.RoomHumiditySensorState;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.entity.RoomTemperatureActuatorState;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.entity.RoomTemperatureSensorState;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.entity.SmokeDetectionSensorState;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.entity.SwitchActuatorState;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.entity.WindowDoorSensorState;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.entity.device.AlarmActuator;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.entity.device.DimmerActuator;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.entity.device.GenericActuator;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.entity.device.LogicalDevice;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.entity.device.LuminanceSensor;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.entity.device.RollerShutterActuator;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.entity.device.RoomHumiditySensor;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.entity.device.RoomTemperatureActuator;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.entity.device.RoomTemperatureSensor;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.entity.device.SmokeDetectionSensor;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.entity.device.SwitchActuator;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.entity.device.WindowDoorSensor;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.exception.RWEAuthException;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.exception.RWEConfigException;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.exception.RWEControlException;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.exception.RWERequestException;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.exception.RWESessionException;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.exception.RWEVersionException;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.handler.ControlHandler;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.property.BooleanProperty;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.property.Property;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.property.StringProperty;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.request.BaseRequest;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.request.GetAllLogicalDeviceStatesRequest;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.request.GetEntitiesRequest;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.request.LoginRequest;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.request.NotificationRequest;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.request.SetActuatorStatesRequest;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.response.AcknowledgeResponse;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.response.BaseResponse;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.response.ControlResultResponse;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.response.GetAllLogicalDeviceStatesResponse;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.response.GetEntitiesResponse;
import com.jalsavik.aiocore.utils.Base64;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.xml.CustomTreeStrategy;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.xml.annotation.Include;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.xml.annotation.IncludeList;
import com.jalsavik.aiocore.logger.LoggerFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.simpleframework.xml.core.Persister;

public class RWESmartHome extends Gateway implements StateDevice {

	public static final String TypeName = "rwe";
	public static final String Default_Port = "443";
	/**
	 * Maps a state key such as id@RoomTemperatureActuator:PointTemperature to a pair of the sent
	 * value and the send time in epoch milliseconds as a string; it is written by sendCommand and
	 * read and pruned by getBufferedStatus.
	 */
	private HashMap<String, String[]> stateBuffer = new HashMap<String, String[]>();
	
	/**
	 * Passed to the handler on each login; configuration holds the controller config number as
	 * decimal text and is compared with the handler's current config after login.
	 */
	public String version;
	public String configuration;
	/**
	 * Random per instance and sent with every handler call, so one gateway object keeps one client
	 * identity for all its sessions.
	 */
	private final UUID clientID = UUID.randomUUID();
	/**
	 * Guards login so only the first request after start or after a session error performs a real
	 * login.
	 */
	private AtomicBoolean login = new AtomicBoolean(false);
	/**
	 * Null until the first successful updateIdReference; while null, addresses are used exactly as
	 * given.
	 */
	private RWEIdReferenceSet rweIdReference;
	private ControlHandler controlHandler;
	
	/**
	 * The handler is always created; the logger is set only when a factory is given, otherwise it
	 * keeps whatever value the base class holds.
	 */
	public RWESmartHome(LoggerFactory loggerFactory) {
		controlHandler = new ControlHandler(loggerFactory);
		if (loggerFactory != null) {
			logger = loggerFactory.getLogger(LoggerFactory.LoggerType.DEFAULT, RWESmartHome.class);
		}
	}

	/**
	 * Entry point for one command: reads the target Device from the "device" parameter, splits its
	 * address and type, resolves the logical id and reports success or failure as an event instead
	 * of throwing.
	 */
	@Override
	public synchronized ExecuteCommandResultEvent sendCommand(Command command) {
		Device device = (Device)command.getParameter("device");
		if (device == null) {
			logger.debug("rwe smarthome send command, device is null");
			ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, false, command, "rwe smarthome send command, device is null");
			return event;
		}
		// The device's data holds the type, optionally with a subtype after a colon, and its
		// address holds physical:logical, for example "RoomTemperatureActuator:PointTemperature"
		// and "p1:l1".
		String logicalDeviceType = device.data;
        String logicalDeviceId = device.address;
        String physicalDeviceId = null;
        // Without a colon the physical id stays null and the whole address is used as the logical
        // id.
        if (logicalDeviceId.contains(":")) {
        	String[] tmp = logicalDeviceId.split(":");
        	physicalDeviceId = tmp[0];
        	if (tmp.length > 1) {
        		logicalDeviceId = tmp[1];
        	}
        }
        String property = null;
		String cmd = command.getFunction();
		// The lookup uses the type before it is split, so the subtype stays part of it, matching
		// how resolveIdReferenceNew stores reference types; a found logical id replaces the one
		// from the address.
		if (rweIdReference != null) {
			RWEIdReference ref = rweIdReference.getWithTypePhysicalId(logicalDeviceType, physicalDeviceId);
			if (ref != null) {
				String id = ref.getLogicalId();
				if (id != null) {
					logicalDeviceId = id;
				}
			} 
			
		}
		// Only now is "RoomTemperatureActuator:PointTemperature" split into type
		// RoomTemperatureActuator and property PointTemperature.
		if (logicalDeviceType.contains(":")) {
        	String[] tmp = logicalDeviceType.split(":");
        	logicalDeviceType = tmp[0];
        	if (tmp.length > 1) {
        		property = tmp[1];
        	}
        }
		
		// Any exception from the retry chain, including a second failure, is logged and turned
		// into a failed event; the success event carries no controller response.
		try {
			executeCommand(ipAddress, user, password, physicalDeviceId, logicalDeviceType, logicalDeviceId, property, cmd );
			ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, true, command, null);
			return event;
		} catch (Exception e) {
			if (logger != null) {
				logger.debug("rwe smarthome send command error", e);
			}
			ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, false, command, "rwe smarthome send command error");
			return event;
		}
	}
	
	/**
	 * Polls every logical device state, keeps only the requested ones and renames them to
	 * stateDevice names, with recently sent values overriding polled ones.
	 */
	public UpdateStatesResultEvent getStates(List<Map<String, String>> states) {
		Map<String, String> id_deviceMap = buildRequestedStateMap(states);
		
		// Must run before the poll: it removes buffered keys from id_deviceMap, so those entries
		// are answered from the buffer and not from the controller.
		Map<String, String> bufferedStaus = getBufferedStatus(id_deviceMap);
		Map<String, String> ret = new HashMap<String, String>();
		try {
			GetAllLogicalDeviceStatesResponse response = retieveStates(ipAddress, user, password);
			List<LogicalDeviceState> deviceStates = response.getStates();
			
			Map<String, String> resolvedStates = resolveStates(deviceStates);
			Map<String, String> mappedStates = mapStates(resolvedStates, id_deviceMap);
			// Buffered values are added last, so they win over any polled value for the same
			// stateDevice.
			mappedStates.putAll(bufferedStaus);
			
			UpdateStatesResultEvent event = new UpdateStatesResultEvent(this, true, null, mappedStates);
			return event;
		} catch (Exception e) {
			if (logger != null) {
				logger.debug("rwe smarthome get states error", e);
			}
			// On failure every still-requested stateDevice gets an empty string; entries already
			// answered from the buffer were removed from the map and so are absent from this
			// result.
			for (String stateDevice:id_deviceMap.values()) {
				ret.put(stateDevice, "");
			}
			UpdateStatesResultEvent event = new UpdateStatesResultEvent(this, false, "rwe smart", ret);
			return event;
		}
	}

	/**
	 * Returns stateDevice to buffered value for keys sent within the last 3000 ms and removes
	 * those keys from the passed map; older buffer entries are deleted, so each buffered value is
	 * served only until its window ends.
	 */
	private Map<String, String> getBufferedStatus(Map<String, String> id_deviceMap) {
		Map<String, String> ret = new HashMap<String, String>();
		
		Iterator<Map.Entry<String, String>> itor = id_deviceMap.entrySet().iterator();
		while (itor.hasNext()) {
			Map.Entry<String, String> entry = itor.next();
			
			String key = entry.getKey();
			String stateDevice = entry.getValue();
			
			if (stateBuffer.containsKey(key)) {
				String[] d = stateBuffer.get(key);
				String state = d[0];
				String timestamp = d[1];
				
				long currenttime = System.currentTimeMillis();
				// Example: sent at 10000, polled at 12500 gives 2500, at most 3000, so the
				// buffered value is used; polled at 13500 gives 3500 and the entry is dropped.
				long statetime = Long.valueOf(timestamp);
				
				if (currenttime - statetime <= 3000) {
					ret.put(stateDevice, state);
					itor.remove();
				} else {
					stateBuffer.remove(key);
				}
			}
		}
		return ret;
	}

	/**
	 * Turns each polled state into one or more string entries whose keys use the same
	 * logicalId@Type[:Subtype] form that buildRequestedStateMap and resolveIdReferenceNew produce;
	 * state classes not matched here add nothing.
	 */
	private Map<String, String> resolveStates(
			List<LogicalDeviceState> deviceStates) {
		Map<String, String> ret = new HashMap<String, String>();

		for (LogicalDeviceState deviceState:deviceStates) {
			String logicalId = deviceState.getLogicalDeviceId();
			
			// A room temperature actuator yields three keys, for example
			// l1@RoomTemperatureActuator:PointTemperature = "21.5", ...:OperationMode and
			// ...:WindowReductionActive = "false".
			if (deviceState instanceof RoomTemperatureActuatorState) {
				String type = RoomTemperatureActuator.class.getSimpleName();
				String subtype = "PointTemperature";
				double temp = ((RoomTemperatureActuatorState)deviceState).getPointTemperature();
				ret.put(logicalId + "@"+ type + ":" +subtype, String.valueOf(temp));
				
				subtype = "OperationMode";
				String mode = ((RoomTemperatureActuatorState)deviceState).getOperationMode();
				ret.put(logicalId+ "@" +type + ":" +subtype, String.valueOf(mode));
				
				subtype = "WindowReductionActive";
				boolean windowReductionActive = ((RoomTemperatureActuatorState)deviceState).isWindowReductionActive();
				ret.put(logicalId + "@"+type + ":" +subtype, String.valueOf(windowReductionActive));
			} else if (deviceState instanceof GenericDeviceState) {
				// The key holds only the property class name, so when a device has several
				// properties of the same class the last one in the list overwrites the earlier
				// ones.
				String type = GenericActuator.class.getSimpleName();
				String subtype = null;
				List<Property> properties = ((GenericDeviceState)deviceState).getProperties();
				for (Property property:properties) {
					if (property instanceof StringProperty) {
						subtype = StringProperty.class.getSimpleName();
						String v = ((StringProperty)property).getValue();
						ret.put(logicalId + "@"+type+":"+subtype, v);
					} else if (property instanceof BooleanProperty) {
						subtype = BooleanProperty.class.getSimpleName();
						boolean v = ((BooleanProperty)property).isValue();
						ret.put(logicalId+"@"+type+":"+subtype, String.valueOf(v));
					}
				}
			} else if (deviceState instanceof SwitchActuatorState) {
				String type = SwitchActuator.class.getSimpleName();
				boolean v = ((SwitchActuatorState)deviceState).isOn();
				// Boolean switch state is reported as "on" or "off", matching the command words
				// sendCommand accepts.
				ret.put(logicalId+"@"+type, v?"on":"off");
			} else if (deviceState instanceof RoomHumiditySensorState) {
				String type = RoomHumiditySensor.class.getSimpleName();
				double d = ((RoomHumiditySensorState)deviceState).getHumidity();
				ret.put(logicalId+"@"+type, String.valueOf(d));
			} else if (deviceState instanceof RoomTemperatureSensorState) {
				String type = RoomTemperatureSensor.class.getSimpleName();
				double d = ((RoomTemperatureSensorState)deviceState).getTemperature();
				ret.put(logicalId+"@"+type, String.valueOf(d));
			} else if (deviceState instanceof WindowDoorSensorState) {
				String type = WindowDoorSensor.class.getSimpleName();
				boolean v = ((WindowDoorSensorState)deviceState).isOpen();
				// Window and door sensors report "open" or "closed".
				ret.put(logicalId+"@"+type, v?"open":"closed");
			} else if (deviceState instanceof SmokeDetectionSensorState) {
				String type = SmokeDetectionSensor.class.getSimpleName();
				boolean v = ((SmokeDetectionSensorState)deviceState).isIsSmokeAlarm();
				ret.put(logicalId+"@"+type, v?"on":"off");
			} else if (deviceState instanceof RollerShutterActuatorState) {
				String type = RollerShutterActuator.class.getSimpleName();
				// Shutter, luminance and dimmer values are whole numbers written as decimal text.
				int d = ((RollerShutterActuatorState)deviceState).getShutterLevel();
				ret.put(logicalId+"@"+type, String.valueOf(d));
			} else if (deviceState instanceof LuminanceSensorState) {
				String type = LuminanceSensor.class.getSimpleName();
				int d = ((LuminanceSensorState)deviceState).getLuminance();
				ret.put(logicalId+"@"+type, String.valueOf(d));
			} else if (deviceState instanceof DimmerActuatorState) {
				String type = DimmerActuator.class.getSimpleName();
				int d = ((DimmerActuatorState)deviceState).getDmLvl();
				ret.put(logicalId+"@"+type, String.valueOf(d));
			} else if (deviceState instanceof DimmerActuatorState) {
				String type = DimmerActuator.class.getSimpleName();
				int d = ((DimmerActuatorState)deviceState).getDmLvl();
				ret.put(logicalId+"@"+type, String.valueOf(d));
			} else if (deviceState instanceof AlarmActuatorState) {
				String type = AlarmActuator.class.getSimpleName();
				boolean v = ((AlarmActuatorState)deviceState).isOn();
				ret.put(logicalId+"@"+type, v?"on":"off");
			}
		}
		
		
		return ret;
	}
	
	/**
	 * Keeps only resolved states whose key was requested and rekeys them by stateDevice name;
	 * unrequested states are dropped.
	 */
	private Map<String, String> mapStates(Map<String, String> resolvedStates, Map<String, String> id_deviceMap) {
		Map<String, String> ret = new HashMap<String, String>();
		
		for (Map.Entry<String, String> entry:resolvedStates.entrySet()) {
			String key = entry.getKey();
			String state = entry.getValue();
			if (id_deviceMap.containsKey(key)) {
				ret.put(id_deviceMap.get(key), state);
			}
		}
		
		return ret;
	}

	/**
	 * Builds requested key to stateDevice name, skipping entries without stateDevice, without a
	 * colon in address or without data; when two entries produce the same key the later
	 * stateDevice wins.
	 */
	private Map<String, String> buildRequestedStateMap(List<Map<String, String>> states) {
		Map<String, String> id_deviceMap = new HashMap<String, String>();
		for (Map<String, String> state:states) {
			String stateDevice = state.get("stateDevice");
			if (stateDevice == null) {
				continue;
			}
			String address = state.get("address");
			if (address != null && address.length() > 0) {
				String[] tmp = address.split(":");
				if (tmp.length < 2) {
					continue;
				}
				String physicalId = tmp[0];
				// Any part after a second colon in the address is ignored.
				String logicalId = tmp[1];
				
				String type = state.get("data");
				if (type != null && type.length() > 0) {
					if (rweIdReference != null) {
						RWEIdReference ref = rweIdReference.getWithTypePhysicalId(type, physicalId);
						if (ref != null) {
							String id = ref.getLogicalId();
							if (id != null) {
								logicalId = id;
							}
						} 
				    }
					// The key keeps data as given, subtype included, for example
					// "l1@RoomTemperatureActuator:PointTemperature", so it matches the keys built
					// by resolveStates.
					id_deviceMap.put(logicalId + "@" + type, stateDevice);
				}
			}
		}
		return id_deviceMap;
	}

	/**
	 * Rebuilds the id references and returns them with the handler's config and version; a version
	 * or session error gets exactly one retry, and the retry's own failure is thrown without being
	 * logged.
	 */
	public RWEConfig getIdReference(String ip, String username, String password) throws Exception {
		try {
			Set<RWEIdReference> refs = updateIdReference(ip, username, password);
			RWEConfig conf = new RWEConfig();
			conf.setCurrentConfig(controlHandler.getCurrentConfig());
			conf.setVersion(controlHandler.getVersion());
			conf.setRWEIdReferences(refs);
			return conf;
		} catch(RWEVersionException e) {
			Set<RWEIdReference> refs = updateIdReference(ip, username, password);
			RWEConfig conf = new RWEConfig();
			conf.setCurrentConfig(controlHandler.getCurrentConfig());
			conf.setVersion(controlHandler.getVersion());
			conf.setRWEIdReferences(refs);
			return conf;
		} catch (RWESessionException e) {
			// Clearing the flag forces updateIdReference to log in again on the retry.
			login.set(false);
			Set<RWEIdReference> refs = updateIdReference(ip, username, password);
			RWEConfig conf = new RWEConfig();
			conf.setCurrentConfig(controlHandler.getCurrentConfig());
			conf.setVersion(controlHandler.getVersion());
			conf.setRWEIdReferences(refs);
			return conf;
		} catch (Exception e) {
			if (logger != null) {
				logger.error("rwe smart home get config error", e);
			}
			throw e;
		}
	}
	
	/**
	 * Sends one command with up to one retry: after a session error it logs in again, and after a
	 * control error that asks for a new address it rebuilds the references and resends with the
	 * logical id found for the type and physical id.
	 */
	public ControlResultResponse executeCommand(String ip, String username, String password,
			String physicalDeviceId, String logicalDeviceType, String logicalDeviceId, String property, String command)
			throws RWEConfigException, NoSuchAlgorithmException,
			UnsupportedEncodingException, RWESessionException,
			RWERequestException, RWEVersionException, RWEAuthException,
			RWEControlException {
		// The physical id is not passed to the inner sendCommand; it is only used for the
		// reference lookup after a control error.
		try {
			return sendCommand(ip, username, password, logicalDeviceType,
					logicalDeviceId, property, command);
		} catch (RWESessionException e) {
			login.set(false);
			return sendCommand(ip, username, password, logicalDeviceType,
					logicalDeviceId, property, command);
		} catch (RWEControlException e) {
			if (e.isRequireUpdateLogicalDeviceAddress()) {
				updateIdReference(ip, username, password);
				if (rweIdReference != null) {
					// physicalDeviceId may be null when the address had no ':'. In that case the
					// lookup depends on how the reference set treats a null id. The references
					// keep the subtype in their type, so it is joined back for the lookup.
					String type = property == null ? logicalDeviceType : logicalDeviceType + ":" + property;
					RWEIdReference ref = rweIdReference.getWithTypePhysicalId(type, physicalDeviceId);
					if (ref != null) {
						String id = ref.getLogicalId();
						if (id != null) {
							logicalDeviceId = id;
						}
						return sendCommand(ip, username, password, logicalDeviceType,
								logicalDeviceId, property, command);
					} else {
						// No reference for this type and physical id means the address cannot be
						// refreshed, so the original control error is rethrown.
						throw e;
					}
				} else {
					throw e;
				}
			} else {
				throw e;
			}
		}
	}
	
	/**
	 * Fetches all logical device states, retrying once with a fresh login after a session error.
	 */
	public GetAllLogicalDeviceStatesResponse retieveStates(String ip, String username, String password) throws NoSuchAlgorithmException, UnsupportedEncodingException, RWESessionException, RWERequestException, RWEVersionException, RWEAuthException, RWEControlException, RWEConfigException {
		try {
			return getStates(ip, username, password);
		} catch(RWESessionException e) {
			login.set(false);
			return getStates(ip, username, password);
		} 
	}
	
	/**
	 * Logs in, fetches all entities and replaces the shared reference set with one built from
	 * them; callers such as login and executeCommand rely on this side effect.
	 */
	protected Set<RWEIdReference> updateIdReference(String ip, String username, String password) throws NoSuchAlgorithmException, UnsupportedEncodingException, RWESessionException, RWERequestException, RWEVersionException, RWEAuthException, RWEControlException, RWEConfigException{
		BaseRequest request = null;
		BaseResponse response = null;
		login(ip, username, password);
		
		request = new GetEntitiesRequest();
		response = controlHandler.getEntities(ip, Default_Port, clientID, (GetEntitiesRequest)request);
		// When a logger exists the whole response is serialized to XML and written at warn level;
		// a serialization failure is only printed and does not stop the update.
		if (response != null && logger != null) {
			org.simpleframework.xml.Serializer serializer = new Persister(new CustomTreeStrategy("type","length"));

		    StringWriter sw = new StringWriter();
		    try {
				serializer.write(response, sw);
			} catch (Exception e) {
				e.printStackTrace();
			}
		    logger.warn(sw.toString());
		}
		
		// The response is cast to GetEntitiesResponse without a check, so a null or other response
		// type fails here.
		List<Location> locations = ((GetEntitiesResponse)response).getLocations();
		List<LogicalDevice> logicaDevices = ((GetEntitiesResponse)response).getLogicalDevices();
		
		rweIdReference = resolveIdReferenceNew(locations, logicaDevices);
		return rweIdReference;
	}
	
	/**
	 * Builds one actuator state from the type and command text, sends it and, for point
	 * temperatures, records the sent value in stateBuffer; command words are normalized per type
	 * before sending.
	 */
	protected ControlResultResponse sendCommand(String ip, String username, String password,
			String logicalDeviceType, String logicalDeviceId, String property, String command) throws NoSuchAlgorithmException, UnsupportedEncodingException, RWESessionException, RWERequestException, RWEVersionException, RWEAuthException, RWEControlException, RWEConfigException {
		boolean waitForStatusChange = false;
		String statusBufferKey = null;
		String statusBufferStatus = null;
		
		BaseRequest request = null;
		login(ip, username, password);
		// The state object is chosen by class name prefix; an unknown type is rejected before any
		// request is built.
		LogicalDeviceState logicalDeviceState = resovleLogicalDeviceState(logicalDeviceType);
		if (logicalDeviceState == null) {
			throw new RWEControlException("unknow logical device type: " + logicalDeviceType);
		}
		logicalDeviceState.setLogicalDeviceId(logicalDeviceId);
		try {
			// Switches accept "on" and "off"; other text goes through Boolean.valueOf, so anything
			// but "true" in any case means off.
			if (logicalDeviceState instanceof SwitchActuatorState) {
				if (command.equals("on")) {
					command = "true";
				} else if (command.equals("off")) {
					command = "false";
				}
				((SwitchActuatorState)logicalDeviceState).setOn(Boolean.valueOf(command));
			} else if (logicalDeviceState instanceof RoomTemperatureActuatorState) {
				// the subtype arrives split off from the device type as the property
				if (property != null && property.length() > 0) {
					String subtype = property;
					if (subtype.equals("PointTemperature")) {
						// Example: "onTo35" becomes "35", is clamped to 30 and sent; a value at or
						// below zero becomes 0.6.
						if (command.startsWith("onTo")) {
							command = command.replaceAll("onTo", "");
						}
						double d = Double.valueOf(command);
						if (d > 30) {
							d = 30;
						}
						if (d <= 0) {
							d = 0.6;
						}
						((RoomTemperatureActuatorState)logicalDeviceState).setPointTemperature(d);
						//buffer for 3s
						statusBufferKey = logicalDeviceState.getLogicalDeviceId()+"@RoomTemperatureActuator" + ":" + "PointTemperature";
						// The buffered value is the command text after the prefix is stripped and
						// before clamping, so "onTo35" sends 30 but buffers "35".
						statusBufferStatus = command;
						waitForStatusChange = true;
					} else if (subtype.equals("OperationMode")) {
						((RoomTemperatureActuatorState)logicalDeviceState).setOperationMode(command);
					} else if (subtype.equals("WindowReductionActive")) {
						if (command.equals("on")) {
							command = "true";
						} else if (command.equals("off")) {
							command = "false";
						}
						((RoomTemperatureActuatorState)logicalDeviceState).setWindowReductionActive(Boolean.valueOf(command));
					}
				} else {
					((RoomTemperatureActuatorState)logicalDeviceState).setPointTemperature(Double.valueOf(command));
					statusBufferKey = logicalDeviceState.getLogicalDeviceId()+"@RoomTemperatureActuator" + ":" + "PointTemperature";
					statusBufferStatus = command;
					waitForStatusChange = true;
				}
				
			} else if (logicalDeviceState instanceof GenericDeviceState) {
				// A generic device needs the property class name as subtype; the match is
				// case-insensitive, so "booleanproperty" also works.
				if (property == null || property.length() <= 0) {
					throw new RWEControlException("GenericDeviceType with empty property");
				}
				Property p;
				if (property.equalsIgnoreCase(StringProperty.class.getSimpleName())) {
					p = new StringProperty();
					((StringProperty)p).setValue(command);
				} else if (property.equalsIgnoreCase(BooleanProperty.class.getSimpleName())) {
					if (command.equals("on")) {
						command = "true";
					} else if (command.equals("off")) {
						command = "false";
					}
					p = new BooleanProperty();
					((BooleanProperty)p).setValue(Boolean.valueOf(command));
				} else {
					throw new RWEControlException("GenericDeviceType with unknow property: " + property);
				}
				// The single property is always named "Value", whatever subtype was chosen.
				p.setName("Value");
				List<Property> properties = new ArrayList<Property>();
				properties.add(p);
				((GenericDeviceState)logicalDeviceState).setProperties(properties);
			} else if (logicalDeviceState instanceof RollerShutterActuatorState) {
				// Shutters and dimmers take "on" as 100, "off" as 0, "onTo40" as 40, or a bare
				// number; values above 100 are capped at 100 and no lower bound is applied.
				int cmd = 0;
				if (command.equals("on")) {
					cmd = 100;
				} else if (command.equals("off")) {
					cmd = 0;
				} else if (command.startsWith("onTo")) {
					command = command.replace("onTo", "");
					cmd = Integer.valueOf(command);
				} else {
					cmd = Integer.valueOf(command);
				}
				if (cmd > 100) {
					cmd = 100;
				}
				((RollerShutterActuatorState)logicalDeviceState).setShutterLevel(cmd);
			} else if (logicalDeviceState instanceof AlarmActuatorState) {
				// Alarms accept only "on" or "off"; any other word is rejected instead of being
				// parsed.
				boolean cmd = false;
				if (command.equals("on")) {
					cmd = true;
				} else if (command.equals("off")) {
					cmd = false;
				} else {
					throw new RWEControlException("logical device type: " + logicalDeviceType + " has invalid command " + command);
				}
				((AlarmActuatorState)logicalDeviceState).setOn(cmd);
			} else if (logicalDeviceState instanceof DimmerActuatorState) {
				int cmd = 0;
				if (command.equals("on")) {
					cmd = 100;
				} else if (command.equals("off")) {
					cmd = 0;
				} else if (command.startsWith("onTo")) {
					command = command.replace("onTo", "");
					cmd = Integer.valueOf(command);
				} else {
					cmd = Integer.valueOf(command);
				}
				if (cmd > 100) {
					cmd = 100;
				}
				((DimmerActuatorState)logicalDeviceState).setDmLvl(cmd);
			} else {
				throw new RWEControlException("logical device type: " + logicalDeviceType + " has no command");
			}
		} catch (NumberFormatException e) {
			// Any unparseable number from the branches above surfaces as a control error naming
			// the command and type.
			throw new RWEControlException("invalid logical device command: " + command + " for device type: " +  logicalDeviceType);
		}
		
		request = new SetActuatorStatesRequest();
		List<LogicalDeviceState> actuatorStates = new ArrayList<LogicalDeviceState>();
		actuatorStates.add(logicalDeviceState);
		((SetActuatorStatesRequest)request).setActuatorStates(actuatorStates);
		
		
		
		// Exceptions from the handler propagate before the buffer is written, so only accepted
		// point temperature commands are buffered.
		ControlResultResponse response = controlHandler.setActuatorStates(ip, Default_Port, clientID, (SetActuatorStatesRequest)request);
		
		if (waitForStatusChange) {
			String timestamp = String.valueOf(System.currentTimeMillis());
			String[] d = new String[] {statusBufferStatus, timestamp};
			stateBuffer.put(statusBufferKey, d);
		}
		
		return response;
	}
	
	/**
	 * Logs in if needed and requests the states of all logical devices in one call; filtering
	 * happens in the caller.
	 */
	protected GetAllLogicalDeviceStatesResponse getStates(String ip, String username, String password) throws NoSuchAlgorithmException, UnsupportedEncodingException, RWESessionException, RWERequestException, RWEVersionException, RWEAuthException, RWEControlException, RWEConfigException {
		BaseRequest request = null;
		login(ip, username, password);
		
		request = new GetAllLogicalDeviceStatesRequest();
		GetAllLogicalDeviceStatesResponse response = controlHandler.getAllLogicalDeviceStates(ip, Default_Port, clientID, (GetAllLogicalDeviceStatesRequest)request);
		return response;
	}
	
	/**
	 * Logs in if needed and sends a notification request, returning the handler's acknowledgement.
	 */
	protected AcknowledgeResponse getNotification(String ip, String username, String password) throws NoSuchAlgorithmException, UnsupportedEncodingException, RWESessionException, RWERequestException, RWEVersionException, RWEAuthException, RWEControlException, RWEConfigException {
		BaseRequest request = null;
		login(ip, username, password);
		
		request = new NotificationRequest();
		AcknowledgeResponse response = controlHandler.sendNotificationRequest(ip, Default_Port, clientID, (NotificationRequest)request);
		return response;
		
	}
	
	/**
	 * Performs a real login only while the flag is false, then compares the handler's current
	 * config number with the stored configuration and refreshes references when the controller's
	 * number is higher.
	 */
	protected void login(String ip, String username, String password) throws NoSuchAlgorithmException, UnsupportedEncodingException, RWESessionException, RWERequestException, RWEVersionException, RWEAuthException, RWEControlException, RWEConfigException {
		BaseRequest request = null;
		if (!login.get()) {
			request = buildLoginRequest(username, password);
			controlHandler.login(ip, Default_Port, clientID, (LoginRequest)request, version);
			// The flag is set before the config check because updateIdReference calls login again;
			// with the flag already true that inner call returns at once instead of logging in a
			// second time.
			login.set(true);
			
			// check for a configuration change
			if (configuration == null) {
				// On the first login the stored number is taken from the handler, so the
				// comparison below finds no change; later logins compare against this first value,
				// since it is never raised here.
				configuration = String.valueOf(controlHandler.getCurrentConfig());
			}
			if (configuration != null && configuration.length() > 0) {
				try {
					// Example: stored "12" and current 13 triggers a refresh; non-numeric text is
					// ignored and no refresh happens.
					int config = Integer.parseInt(configuration);
					if (controlHandler.getCurrentConfig() > config) {
						updateIdReference(ip, username, password);
					}
				} catch(NumberFormatException e) {
					//ignore
				}
			} 
		}
	}
	
	/**
	 * Null user or password become empty strings; an empty password is sent as an empty string
	 * rather than hashed.
	 */
	private LoginRequest buildLoginRequest(String username, String password) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		if (username == null) {
			username = "";
		}
		if (password == null) {
			password = "";
		}
		String encodedPassword = "";
		if (password.length() > 0) {
			encodedPassword = encodePassword(password);
		}
		LoginRequest request = new LoginRequest(username, encodedPassword);
		return request;
	}
	
	/**
	 * Finds the state class for a device type by scanning the Include list on LogicalDeviceState
	 * and instantiating the first class whose simple name starts with the type, so list order
	 * decides between classes sharing a prefix.
	 */
	private LogicalDeviceState resovleLogicalDeviceState(String logicalDeviceType) {
		if (logicalDeviceType == null) {
			return null;
		}
		// Generic actuators are controlled through the GenericDeviceState class, so the type name
		// is switched before the prefix match.
		if (logicalDeviceType.equals("GenericActuator")) {
			logicalDeviceType = "GenericDevice";
		}
		IncludeList list = LogicalDeviceState.class.getAnnotation(IncludeList.class);
		Include[] includes = list.value(); 
		for (Include include:includes) {
			@SuppressWarnings("rawtypes")
			Class clz = include.reference();
			if (clz != null) {
				String name = clz.getSimpleName();
				if (name.startsWith(logicalDeviceType)) {
					try {
						// A class that cannot be instantiated is printed and skipped, and the scan
						// continues with later entries.
						return (LogicalDeviceState)clz.newInstance();
					} catch (InstantiationException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Hashes the UTF-8 bytes with SHA-256 and Base64-encodes the 32-byte digest through the
	 * project's Base64 helper.
	 */
	private String encodePassword(String passowrd) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest localMessageDigest = MessageDigest.getInstance("SHA-256");
		localMessageDigest.update(passowrd.getBytes("UTF-8"));
		byte[] b = localMessageDigest.digest();
		return Base64.encodeToString(b, false);
	}
	
	/**
	 * Builds id references from the entity list in two passes: first logical id to base device id
	 * for devices that have one, then one or more references per usable device with its location
	 * name, device name, type and both ids.
	 */
	public RWEIdReferenceSet resolveIdReferenceNew(List<Location> locations, List<LogicalDevice> logicalDevices) {
		RWEIdReferenceSet set = new RWEIdReferenceSet();
		
		Map<String, String> locationMap = new HashMap<String, String>();
		for (Location location:locations) {
			String id = location.getId();
			String name = location.getName();
			locationMap.put(id, name);
		}
		
		// This map lets devices without a base device id inherit one through their first
		// underlying device, as the second pass does.
		Map<String, String> logiPhsyMap = new HashMap<String, String>();
		for (LogicalDevice logicalDevice:logicalDevices) {
			String logicalId = logicalDevice.getId();
			if (logicalId == null || logicalId.length() <= 0) {
				continue;
			}
			String physicalId = logicalDevice.getBaseDeviceId();
			if (physicalId == null || physicalId.length() <= 0) {
				continue;
			}
			logiPhsyMap.put(logicalId, physicalId);
		}
		
		for (LogicalDevice logicalDevice:logicalDevices) {
			String logicalId = logicalDevice.getId();
			if (logicalId == null || logicalId.length() <= 0) {
				continue;
			}
			
			String physicalId = logicalDevice.getBaseDeviceId();
			if (physicalId == null || physicalId.length() == 0) {
				List<String> underlyDevices = logicalDevice.getUnderlyingDevicesIds();
				if (underlyDevices != null && underlyDevices.size() > 0) {
					// Only the first underlying device is used; if it has no base device id of its
					// own the device is skipped below.
					physicalId = logiPhsyMap.get(underlyDevices.get(0));
				}
			}
			if (physicalId == null || physicalId.length() <= 0) {
				continue;
			}

			// Devices without a location, a known location name or a name produce no reference.
			String locationId = logicalDevice.getLocationId();
			if (locationId == null || locationId.length() <= 0) {
				continue;
			}
			String location = locationMap.get(locationId);
			if (location == null || location.length() <= 0) {
				continue;
			}
			
			String name = logicalDevice.getName();
			if (name == null || name.length() <= 0) {
				continue;
			}
			
			// The reference type is the runtime class name of the entity, which is what the type
			// part of command and state keys must equal.
			String type = logicalDevice.getClass().getSimpleName();	
			if (type.equalsIgnoreCase(RoomTemperatureActuator.class.getSimpleName())) {
				// A room temperature actuator gets one reference per subtype, matching the three
				// keys that resolveStates emits for it.
				RWEIdReference ref = new RWEIdReference(location, name, type + ":PointTemperature", logicalId, physicalId);
				set.add(ref);
				ref = new RWEIdReference(location, name, type + ":OperationMode", logicalId, physicalId);
				set.add(ref);
				ref = new RWEIdReference(location, name, type + ":WindowReductionActive", logicalId, physicalId);
				set.add(ref);
			} else if (type.equalsIgnoreCase(GenericActuator.class.getSimpleName())) {
				// One reference per String or Boolean property in the default off settings;
				// properties of other classes are skipped.
				List<Property> properties = ((GenericActuator)logicalDevice).getDefaultOffSettings().getProperties();
				for (Property property:properties) {
					String subtype = null;
					if (property instanceof StringProperty) {
						subtype = StringProperty.class.getSimpleName();
					} else if (property instanceof BooleanProperty) {
						subtype = BooleanProperty.class.getSimpleName();
					} else {
						continue;
					}
					RWEIdReference ref = new RWEIdReference(location, name, type+":"+subtype, logicalId, physicalId);
					set.add(ref);
				}
			} else if (type.equalsIgnoreCase(SwitchActuator.class.getSimpleName())
						|| type.equalsIgnoreCase(RoomHumiditySensor.class.getSimpleName()) 
						|| type.equalsIgnoreCase(RoomTemperatureSensor.class.getSimpleName())
						|| type.equalsIgnoreCase(SmokeDetectionSensor.class.getSimpleName())
						|| type.equalsIgnoreCase(WindowDoorSensor.class.getSimpleName())
						|| type.equalsIgnoreCase(RollerShutterActuator.class.getSimpleName())
						|| type.equalsIgnoreCase(LuminanceSensor.class.getSimpleName())
						|| type.equalsIgnoreCase(AlarmActuator.class.getSimpleName())
						|| type.equalsIgnoreCase(DimmerActuator.class.getSimpleName())) {
				// Types not listed in this condition get no reference at all and therefore keep
				// their given addresses.
				RWEIdReference ref = new RWEIdReference(location, name, type, logicalId, physicalId);
				set.add(ref);
			} 
			
		}
		
		return set;
	}
	
	/**
	 * Reads the bundled command list through the system class loader, joins its lines with newline
	 * characters and returns the text, or null when the resource is not found; the stream is
	 * always closed.
	 */
	public static String getCommandList() throws IOException {
		InputStream in = null;
		try {
			in = ClassLoader.getSystemResourceAsStream("com/jalsavik/aiocore/device/ipdevice/gateways/rwesmarthome/commandlist/commandList.xml");
			if (in != null) {
				StringBuilder inputStringBuilder = new StringBuilder();
	            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
	            String line = null;
	            while((line = bufferedReader.readLine()) != null){
	                inputStringBuilder.append(line);
	                inputStringBuilder.append('\n');
	            }
	            return inputStringBuilder.toString();
	        }
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					//ignore
				}
			}
		}
		return null;
	}
	
	
}
