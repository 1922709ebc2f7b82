package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome;

import java.util.Objects;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * One addressable value of a controller device: location name, device name, type ("Type" or
 * "Type:Subtype"), logical id and physical id. Two references are equal when all five are.
 */
@Root(name = "Device")
public class RWEIdReference {

	/**
	 * All five attributes are optional. A missing one stays null, and in equals null matches only
	 * null.
	 */
	@Attribute(name = "Location", required = false)
	private String Location;

	@Attribute(name = "Name", required = false)
	private String Name;

	@Attribute(name = "Type", required = false)
	private String Type;

	@Attribute(name = "LogicalId", required = false)
	private String LogicalId;

	@Attribute(name = "PhysicalId", required = false)
	private String PhysicalId;

	// for reading a stored RWEConfig back
	RWEIdReference() {
	}

	public RWEIdReference(String location, String name, String type, String logicalId, String physicalId) {
		Location = location;
		Name = name;
		Type = type;
		LogicalId = logicalId;
		PhysicalId = physicalId;
	}

	public String getType() {
		return Type;
	}

	public String getLogicalId() {
		return LogicalId;
	}

	public String getPhysicalId() {
		return PhysicalId;
	}

	@Override
	public boolean equals(Object obj) {
		// Also rejects null. A subclass instance can still compare equal.
		if (!(obj instanceof RWEIdReference)) {
			return false;
		}
		RWEIdReference ref = (RWEIdReference)obj;
		return Objects.equals(Location, ref.Location) && Objects.equals(Name, ref.Name) && Objects.equals(Type, ref.Type)
				&& Objects.equals(LogicalId, ref.LogicalId) && Objects.equals(PhysicalId, ref.PhysicalId);
	}

	@Override
	public int hashCode() {
		// Built from the same five fields as equals, so equal references hash alike when used as
		// keys.
		return Objects.hash(Location, Name, Type, LogicalId, PhysicalId);
	}
}
