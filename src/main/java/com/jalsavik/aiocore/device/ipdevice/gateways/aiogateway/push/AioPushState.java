/*
 * Holds one decoded push message: device type, device address, raw payload, an optional source
 * address and timestamp, and a map from channel name to state text. A decoder such as
 * WS300.resolvePushState builds it with the three-argument constructor and then adds channel
 * states one at a time through addState. equals and hashCode both compare type, address and raw
 * data. For the types AMIS, ER, FS20 and IT they also compare the source address, and equals
 * further requires timestamps less than 1000 apart.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway.push;

import java.util.HashMap;
import java.util.Map;

public class AioPushState {

	public static final String DEFAULT_CHANNEL = "";

	private String _deviceType;

	private String _deviceAddress;

	private String _rawData;

	// input pushed from source device.
	private String sourceAddr;

	/**
	 * Only equals reads this value. It stays 0 until setTimestamp is called, so two states that
	 * were never stamped always pass the timestamp check.
	 */
	private long timestamp;

	/**
	 * The constructor always puts an empty HashMap here. set_deviceStates may swap in any map, and
	 * if that map is null, addState throws NullPointerException.
	 */
	private Map<String, String> _deviceStates = null;

	public AioPushState(String _deviceType, String _deviceAddress, String rawData) {
		super();
		this._deviceType = _deviceType;
		this._deviceAddress = _deviceAddress;
		this._rawData = rawData;
		this._deviceStates = new HashMap<String, String>();
	}

	public String get_deviceType() {
		return _deviceType;
	}

	public void set_deviceType(String _deviceType) {
		this._deviceType = _deviceType;
	}

	public String get_deviceAddress() {
		return _deviceAddress;
	}

	public void set_deviceAddress(String _deviceAddress) {
		this._deviceAddress = _deviceAddress;
	}

	public String get_rawData() {
		return _rawData;
	}

	public void set_rawData(String _rawData) {
		this._rawData = _rawData;
	}

	public String getSourceAddr() {
		return sourceAddr;
	}

	public void setSourceAddr(String sourceAddr) {
		this.sourceAddr = sourceAddr;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Returns the stored map itself, so changes the caller makes show up in this state and in
	 * toString.
	 */
	public Map<String, String> get_deviceStates() {
		return _deviceStates;
	}

	public void set_deviceStates(Map<String, String> _deviceStates) {
		this._deviceStates = _deviceStates;
	}

	/**
	 * A null channel or null state is dropped without error. A repeated channel overwrites the
	 * earlier value, so adding "temp" with "21.5" and then "22.0" keeps "22.0".
	 */
	public void addState(String channel, String state) {
		if (channel == null || state == null) {
			return;
		}
		this._deviceStates.put(channel, state);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The hash covers the fields that equals compares exactly. The timestamp is left out,
		// because equals only requires timestamps to be less than 1000 apart, so equal objects
		// may carry different timestamps.
		result = prime * result + ((_deviceAddress == null) ? 0 : _deviceAddress.hashCode());
		result = prime * result + ((_deviceType == null) ? 0 : _deviceType.hashCode());
		result = prime * result + ((_rawData == null) ? 0 : _rawData.hashCode());
		// timestamp is intentionally not hashed; see above.

		if ("AMIS".equalsIgnoreCase(_deviceType) || "ER".equalsIgnoreCase(_deviceType) || "FS20".equalsIgnoreCase(_deviceType) || "IT".equalsIgnoreCase(_deviceType)) {
			result = prime * result + ((sourceAddr == null) ? 0 : sourceAddr.hashCode());
		}

		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		AioPushState other = (AioPushState) obj;
		if (_deviceAddress == null) {
			if (other._deviceAddress != null) {
				return false;
			}
		} else if (!_deviceAddress.equals(other._deviceAddress)) {
			return false;
		}
		if (_deviceType == null) {
			if (other._deviceType != null) {
				return false;
			}
		} else if (!_deviceType.equals(other._deviceType)) {
			return false;
		}
		if (_rawData == null) {
			if (other._rawData != null) {
				return false;
			}
		} else if (!_rawData.equals(other._rawData)) {
			return false;
		}

		// For these four types, the same payload from different source addresses counts as
		// different. For all other types, sourceAddr is ignored.
		if ("AMIS".equalsIgnoreCase(_deviceType) || "ER".equalsIgnoreCase(_deviceType) || "FS20".equalsIgnoreCase(_deviceType) || "IT".equalsIgnoreCase(_deviceType)) {
			if (sourceAddr == null) {
				if (other.sourceAddr != null) {
					return false;
				}
			} else if (!sourceAddr.equals(other.sourceAddr)) {
				return false;
			}
		}

		// Two states whose timestamps are 1000 or more apart are never equal. A copy of a state
		// with the same timestamp is equal to it.
		if (Math.abs(this.timestamp - other.timestamp) >= 1000) {
			return false;
		}

		return true;
	}

	@Override
	public String toString() {
		return "AioPushState [_deviceType=" + _deviceType + ", _deviceAddress=" + _deviceAddress + ", _deviceStates=" + _deviceStates + "]";
	}

}
