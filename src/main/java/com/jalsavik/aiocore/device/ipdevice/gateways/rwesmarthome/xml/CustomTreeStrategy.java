package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.xml;

import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.xml.annotation.Include;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.xml.annotation.IncludeList;

import java.util.Map;

import org.simpleframework.xml.strategy.TreeStrategy;
import org.simpleframework.xml.strategy.Type;
import org.simpleframework.xml.strategy.Value;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.NodeMap;
import org.simpleframework.xml.stream.OutputNode;

/**
 * Picks the class of an element from its type attribute (xsi:type on the wire), which holds the
 * simple name of a class listed in the IncludeList of the declared type or of a class listed
 * there. On writing, a class listed in a superclass's IncludeList gets that attribute. Arrays
 * are left to the plain TreeStrategy with the given length attribute.
 */
@SuppressWarnings("rawtypes")
public class CustomTreeStrategy extends TreeStrategy {

	/**
	 * The standard XML Schema instance namespace, so the type attribute goes out as xsi:type.
	 */
	private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	private final String label;

	public CustomTreeStrategy(String label, String length) {
		super(label, length);
		this.label = label;
	}

	/**
	 * Returns null, which keeps the declared type, when the attribute is missing or names no
	 * listed class.
	 */
	@Override
	public Value read(Type type, NodeMap node, Map map) throws Exception {
		// Arrays keep the plain TreeStrategy handling, with its length attribute.
		if (type.getType().isArray()) {
			return super.read(type, node, map);
		}
		InputNode name = (InputNode)node.get(label);
		// The lookup starts at the declared type, so only a class reachable through its
		// IncludeList is found.
		Class found = name == null ? null : find(type.getType(), name.getValue());
		if (found == null) {
			return null;
		}
		// Removed so the serializer does not see the type attribute as a field.
		node.remove(label);
		// The value stays null, so the serializer creates an instance of the found class and fills
		// it.
		return new Found(found);
	}

	/**
	 * Writes the type attribute and lets the serializer write the value itself.
	 */
	@Override
	public boolean write(Type type, Object value, NodeMap node, Map map) {
		if (type.getType().isArray()) {
			return super.write(type, value, node, map);
		}
		Class actual = value.getClass();
		// Starts at the superclass. A class listed under none of its ancestors gets no type
		// attribute and reads back as the declared type.
		for (Class parent = actual.getSuperclass(); parent != null; parent = parent.getSuperclass()) {
			// The comparison is by identity, so another class with the same simple name does not
			// count.
			if (find(parent, actual.getSimpleName()) == actual) {
				((OutputNode)node.put(label, actual.getSimpleName())).setReference(XSI);
				break;
			}
		}
		// False, so the serializer still writes the value itself.
		return false;
	}

	private static Class find(Class type, String name) {
		// Matches by simple name only. When two classes share one, the first in list order wins.
		if (type.getSimpleName().equals(name)) {
			return type;
		}
		IncludeList list = (IncludeList)type.getAnnotation(IncludeList.class);
		if (list != null) {
			for (Include include:list.value()) {
				// Skips a class that lists itself, which would otherwise recurse forever.
				Class found = include.reference() == type ? null : find(include.reference(), name);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static class Found implements Value {
		private final Class type;
		private Object value;

		Found(Class type) {
			this.type = type;
		}

		public Object getValue() {
			return value;
		}

		public void setValue(Object value) {
			this.value = value;
		}

		public Class getType() {
			return type;
		}

		/**
		 * Never an array, because arrays never reach Found.
		 */
		public int getLength() {
			return 0;
		}

		/**
		 * False, so the serializer builds and fills the value instead of taking one.
		 */
		public boolean isReference() {
			return false;
		}
	}
}
