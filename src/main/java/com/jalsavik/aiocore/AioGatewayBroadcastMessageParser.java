/*
 * Turns a UDP datagram from the gateway into an AioGatewayBroadcastMessage. getParsedEvent decodes
 * the packet bytes as UTF-8, cuts an optional {XC_EVT} prefix, reads the JSON fields type and
 * data, and hands them with the sender's IP to decodeEvent. decodeEvent asks decodeData for a map
 * with six event keys, which comes either from a per-protocol parse class or, for EM, MB and AMIS,
 * from inline splitting, and then builds the message with the current local time. A missing field,
 * an unknown type, bad JSON or a bad hex number in getParsedEvent ends in null rather than an
 * exception.
 */
package com.jalsavik.aiocore;

import com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway.ELRO;
import com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway.FS20;
import com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway.HE;
import com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway.HM;
import com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway.IA;
import com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway.IT;
import com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway.KOPP;
import com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway.L2;
import com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway.LS;
import com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway.PV;
import com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway.RC;
import com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway.SIAU;
import com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway.SIAUG;
import com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway.SIAUR;

import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 负责将从AIOSE发送的数据包转换成AioGatewayBroadcastMessage实例。 
 *
 */
public class AioGatewayBroadcastMessageParser {
	/**
	 * The datagram to parse; if it is null, getParsedEvent returns null.
	 */
	private DatagramPacket packet;
	
	public AioGatewayBroadcastMessageParser(DatagramPacket packet) {
		this.packet = packet;
	}
	
	/**
	 * 将数据包转换成AioGatewayBroadcastMessage实例并返回
	 * @return AioGatewayBroadcastMessage实例
	 */
	public AioGatewayBroadcastMessage getParsedEvent() {
		if (packet == null) {
			return null;
		}
		String type = null;
		String data = null;
		
		String payload = this.getDatagramPayload(packet);
		if (payload == null) {
			return null;
		}
		
		// The cast assumes the sender address is an InetSocketAddress; only its IP is passed on
		// and the port is dropped.
		InetSocketAddress socketAddress = (InetSocketAddress)packet.getSocketAddress();
		
		try {
			JSONTokener jsonTokener = new JSONTokener(payload);
			JSONObject jsonObject = new JSONObject(jsonTokener);
			// Both keys must be present; a packet lacking either is ignored with null rather than
			// an error.
			if (!jsonObject.has("type")) {
				return null;
			}
			if (!jsonObject.has("data")) {
				return null;
			}
			type= jsonObject.getString("type");
			data = jsonObject.getString("data");
			
			return decodeEvent(socketAddress.getAddress(), type, data);
		} catch (JSONException e) {
		} catch (NumberFormatException e) {
		}
		// Reached when JSON parsing or the hex conversion in decodeData failed; both exceptions
		// are swallowed so a malformed broadcast yields null.
		return null;
	}
	
	private String getDatagramPayload(DatagramPacket packet) {
		String payload = null;
		byte[] bytes = packet.getData();
		if (bytes == null) {
			return null;
		}
		try {
			// UTF-8 is a charset every Java runtime must support, so the platform-charset fallback
			// below is a formal path.
			payload = new String(bytes,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			payload = new String(bytes);
		}
		
		// The eight characters of the {XC_EVT} marker are cut off so the rest starts at the JSON
		// object; payloads without it pass through unchanged.
		if (payload.startsWith("{XC_EVT}")) {
			payload = payload.substring(8);
		}
		return payload;
	}
	/**
	 * 对数据解析，获取EVENT对象项目。 
	 * @param type 数据包中的类型
	 * @param data 数据包中的数据
	 * @return 包含Event项目的Map，未知类型返回null。
	 */
	public Map<String, String> decodeData(String type,String data) {
		// Only the EM, MB and AMIS branches fall through to fill this map; other known types
		// return their parser's map directly and unknown types return null.
		Map<String, String> result = new HashMap<String, String>();
		String eventname = "";
		String event = "";
		String sensorname = "";
		String sensortype = "";
		String sensor = "";
		String isknown = "";
		
		// Type names are compared case-sensitively, so rc falls to the unknown branch and yields
		// null.
		if (type.equals("RC")) {
			return RC.parse(data);
		} else if (type.equals("EM")) {
			//EM 06.0200707E
			String[] arrsensorin = data.toUpperCase().split("\\.");
			// Tracing the example above, 06.0200707E splits on the dot into 06 and 0200707E, so
			// sensor becomes 0200707E; without a dot sensor stays empty.
			sensortype = type;
			if (arrsensorin.length >= 2) {
				sensor = arrsensorin[1];
			}
		} else if (type.equals("MB")) {
			
		} else if (type.equals("AMIS")) {
			//AMIS 0402: 36099E
			String[] arrsensorin = data.toUpperCase().split(":");
			sensortype = type;
			if (arrsensorin.length >= 2) {
				// The part after the colon is read as hexadecimal: for 0402: 36099E, sensor is
				// 0402 and event is 3541406; a non-hex part throws NumberFormatException.
				Integer eventNumber = Integer.parseInt(arrsensorin[1].trim(), 16);
				
				event = eventNumber.toString();
				sensor = arrsensorin[0];
			} else {
				sensor = arrsensorin[0];
			}
		} else if (type.equals("FS20") || type.equals("FS")) {
			// FS shares the FS20 parser, just as KP shares the KOPP parser below.
			return FS20.parse(data);
		}  else if (type.equals("IA")) {
			return IA.parse(data);
		} else if(type.equals("KOPP") || type.equals("KP")) {
			return KOPP.parse(data);
		} else if (type.equals("IT")) {
			return IT.parse(data);
		}  else if (type.equals("ELRO")) {
			return ELRO.parse(data);
		} else if (type.equals("SIAU")) {
			return SIAU.parse(data);
		} else if (type.equals("SIAUG")) {
			return SIAUG.parse(data);
		} else if (type.equals("SIAUR")) {
			return SIAUR.parse(data);
		} else if (type.equals("HE")) {
			return HE.parse(data);
		} else if (type.equals("LS")) {
			return LS.parse(data);
		} else if (type.equals("L2")){
			return L2.parse(data);
		} else if (type.equals("PV")) {
			return PV.parse(data);
		} else if(type.equals("HM")) {
			return HM.parse(data);
		} else {
			return null;
		}
		// For MB all six values stay empty, yet the map is not empty, so decodeEvent still builds
		// a message with empty type and sensor.
		result.put("eventname", eventname);
		result.put("event", event);
		result.put("sensorname", sensorname);
		result.put("sensortype", sensortype);
		result.put("sensor", sensor);
		result.put("isknown", isknown);
		return result;
	}
	
	/**
	 * 解析数据并返回AioGatewayBroadcastMessage对象
	 * @param gwAddress 数据包中包含的网关IP地址
	 * @param type 数据包中的类型
	 * @param data 数据包中的数据
	 * @return AioGatewayBroadcastMessage对象，错误的数据返回null。 
	 */
	public AioGatewayBroadcastMessage decodeEvent(InetAddress gwAddress,String type,String data) {
		// gwAddress must not be null; its textual IP becomes the gateway value.
		String gateway = gwAddress.getHostAddress();
		Map<String, String> result = decodeData(type, data);
		String eventname = "";
		String event = "";
		String sensorname = "";
		String sensortype = "";
		String sensor = "";
		String isknown = "";
		
		// A null map from an unknown type, or an empty map, means nothing could be decoded.
		if (result == null || result.isEmpty()) {
			return null;
		} else {
			eventname = result.get("eventname");
			event = result.get("event");
			sensorname = result.get("sensorname");
			sensortype = result.get("sensortype");
			sensor = result.get("sensor");
			isknown = result.get("isknown");
		}
		
		// The timestamp is taken when the event is decoded, formatted in the default time zone.
		String time = getNowTime();
		AioGatewayBroadcastMessage sensorEvent = new AioGatewayBroadcastMessage(gateway,eventname,event,sensorname,sensortype,sensor,isknown,time);
		return sensorEvent;
	}
	
	private String getNowTime() {
		String DATE_FORMAT_NOW = "yyyy-MM-dd HH:mm:ss";
		Calendar cal = Calendar.getInstance();
		// Creating the formatter per call means no SimpleDateFormat, a class that is not
		// thread-safe, is shared between calls.
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
		return sdf.format(cal.getTime());
	}
}
