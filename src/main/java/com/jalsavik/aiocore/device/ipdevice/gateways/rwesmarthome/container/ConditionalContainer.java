/*
 * Simple XML data object for a conditional container. It holds an id, a list of triggers typed as
 * Settings objects, an optional list of conditions and one output action. The root is non-strict,
 * so unmapped XML content is skipped.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.container;

import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.entity.action.Action;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.entity.profiles.Condition;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.entity.settings.Settings;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "ConditionalContainer", strict = false)
public class ConditionalContainer {

	@Element(name = "Id")
	protected String Id = "";
	@ElementList(name = "Triggers", entry = "Trigger")
	protected List<Settings> Triggers = new ArrayList<Settings>();
	/**
	 * Optional when reading, unlike Triggers and Output, and it starts as an empty list rather
	 * than null.
	 */
	@ElementList(name = "Conditions", required = false)
	protected List<Condition> Conditions = new ArrayList<Condition>();
	/**
	 * Required single element with no default, so it stays null until it is set or read.
	 */
	@Element(name = "Output")
	protected Action Output;

	public String getId() {
		return Id;
	}

	public void setId(String id) {
		Id = id;
	}

	public List<Settings> getTriggers() {
		return Triggers;
	}

	public void setTriggers(List<Settings> triggers) {
		Triggers = triggers;
	}

	public List<Condition> getConditions() {
		return Conditions;
	}

	public void setConditions(List<Condition> conditions) {
		Conditions = conditions;
	}

	public Action getOutput() {
		return Output;
	}

	public void setOutput(Action output) {
		Output = output;
	}

}
