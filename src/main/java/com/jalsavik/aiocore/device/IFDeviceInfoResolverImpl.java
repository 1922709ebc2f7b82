/*
 * Parses device description XML with SAX into a DeviceInfoList. resolve sets up a namespace-aware
 * reader, passes the stream through one reused handler, then takes the handler's map and clears
 * the field. The handler builds a DeviceInfo for each device or cam element. While a version
 * element is open, attributes and keys go into a per-version child. When the device or cam element
 * closes, the entry is stored under its id.
 */
package com.jalsavik.aiocore.device;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class IFDeviceInfoResolverImpl implements IFDeviceInfoResolver {

	/**
	 * Created once and reused by every resolve call, so two parses running at once on one instance
	 * would share currentDevice and the map.
	 */
	private DeviceinfoHandler xmlHandler;

	public IFDeviceInfoResolverImpl() {
		xmlHandler = new DeviceinfoHandler();
	}

	@Override
	public DeviceInfoList resolve(InputStream xmlStream) throws Exception {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		SAXParser parser = spf.newSAXParser();
		XMLReader reader = parser.getXMLReader();
		// The handler matches only localName, which SAX fills in when namespace processing is on;
		// without it, names may arrive empty and nothing is built.
		reader.setFeature("http://xml.org/sax/features/namespaces", true);
		// do not resolve external entities; parsers lacking these features are used as they are
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
		}
		reader.setContentHandler(xmlHandler);
		reader.parse(new InputSource(xmlStream));
		DeviceInfoList list = new DeviceInfoList(xmlHandler.deviceInfoList);
		// After the map is cleared, a later document with no deviceinfo element yields a list over
		// a null map, and every lookup on it returns null.
		xmlHandler.deviceInfoList = null;
		return list;
	}

	private class DeviceinfoHandler extends DefaultHandler {
		private DeviceInfo currentDevice;

		private DeviceInfo parentDevice;

		private Map<String, DeviceInfo> deviceInfoList;

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			if ("deviceinfo".equals(localName)) {
				// Each deviceinfo element starts a new map, so a second one in the same stream
				// drops the entries stored before it.
				deviceInfoList = new HashMap<String, DeviceInfo>(30);
			} else if ("device".equals(localName)) {
				currentDevice = new DeviceInfo();
				currentDevice.controlPostdata = attributes
						.getValue("controlpostdata");
				currentDevice.controlUrl = attributes.getValue("controlurl");
				currentDevice.id = attributes.getValue("id");
				currentDevice.irccControlUrl = attributes
						.getValue("ircccontrolurl");
				currentDevice.srcrControlUrl = attributes
						.getValue("srcrcontrolurl");
				currentDevice.pnccontrolurl = attributes
						.getValue("pnccontrolurl");
				currentDevice.tcpType = attributes.getValue("tcptype");
				currentDevice.udpType = attributes.getValue("udptype");
				currentDevice.upnpType = attributes.getValue("upnptype");
				currentDevice.controlPort = attributes.getValue("controlport");
				currentDevice.imageUrl = attributes.getValue("imageurl");
				currentDevice.mjpegUrl = attributes.getValue("mjpegurl");
			}else if ("cam".equals(localName)) {
				currentDevice = new DeviceInfo();
				currentDevice.isCam = true;
				currentDevice.id = attributes.getValue("id");
				currentDevice.lock = attributes.getValue("lock");
			} else if ("version".equals(localName)) {
				String version = attributes.getValue("id");
				// The enclosing entry is saved so endElement can restore it, and only one level is
				// kept. The child copies isCam from its parent but no other field.
				parentDevice = currentDevice;
				currentDevice = currentDevice.putVersion(version);
				currentDevice.isCam = parentDevice.isCam;
				currentDevice.controlPostdata = attributes
						.getValue("controlpostdata");
				currentDevice.controlUrl = attributes.getValue("controlurl");
				currentDevice.id = attributes.getValue("id");
				currentDevice.imageUrl = attributes.getValue("imageurl");
				currentDevice.mjpegUrl = attributes.getValue("mjpegurl");
				currentDevice.irccControlUrl = attributes
						.getValue("ircccontrolurl");
				currentDevice.srcrControlUrl = attributes
						.getValue("srcrcontrolurl");
				currentDevice.tcpType = attributes.getValue("tcptype");
				currentDevice.upnpType = attributes.getValue("upnptype");
				currentDevice.controlPort = attributes.getValue("controlport");
				currentDevice.link = attributes.getValue("link");
			} else if ("key".equals(localName)) {
				String id = attributes.getValue("id");
				String code = attributes.getValue("code");
				// Keys go into whichever entry is current: the version's map inside a version
				// element, otherwise the device's own map.
				currentDevice.putKey(id, code);
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			if ("version".equals(localName)) {
				currentDevice = parentDevice;
			} else if ("cam".equals(localName)) {
				// A later element with the same id replaces the earlier one, and a missing id
				// stores the entry under a null key.
				deviceInfoList.put(currentDevice.id, currentDevice);
			} else if ("device".equals(localName)) {
				deviceInfoList.put(currentDevice.id, currentDevice);
			}
		}
	}

}
