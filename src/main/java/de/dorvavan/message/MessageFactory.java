/*
 * Turns received UDP datagrams into Gateway objects. parserDhcpResponse reads a network-settings
 * reply, and parserGateway reads a general gateway reply. parserGateway throws for auth and error
 * replies; otherwise it fills one Gateway from "KEY:value" lines. Both methods split the text on
 * newlines and match each line by its prefix, so a later line overwrites an earlier value for the
 * same key. Callers reach the shared instance through getInstance.
 */
package de.dorvavan.message;

import de.dorvavan.exception.AuthErrorException;
import de.dorvavan.exception.ErrorException;
import de.dorvavan.java.services.event.AuthErrorEvent;
import de.dorvavan.java.services.event.GatewayErrorEvent;
import de.dorvavan.java.util.Util;
import de.dorvavan.model.UTCTime;

import java.net.DatagramPacket;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * MessageFactory
 * <p/>
 * Convert dhcp and udp packet to Gateway Model
 *
 */
public class MessageFactory {
	
	private static Log logger = LogFactory.getLog(MessageFactory.class);
	
	/**
	 * Created eagerly when the class loads, so getInstance needs no locking and every caller
	 * shares this one object, which keeps no per-call state.
	 */
	private static MessageFactory INSTANCE = new MessageFactory();
	
	/**
	 * get the single instance of MessageFactory.
	 */
	public static MessageFactory getInstance(){
		return INSTANCE;
	}
	
	/**
	 * DHCP Response message parser.
	 */
	public Gateway parserDhcpResponse(DatagramPacket dp){
		// Decodes only the first getLength bytes with the platform charset, since the packet
		// buffer may be larger than the datagram.
		String strMsg = new String(dp.getData(), 0, dp.getLength());
		
		// All four keys must appear somewhere in the text; otherwise the method returns null
		// rather than a partly filled Gateway.
		if(strMsg != null && strMsg.contains("D_IP") && strMsg.contains("D_SN") && strMsg.contains("D_GW") && strMsg.contains("D_DNS")){
			String[] lines = strMsg.split("\n");
			Gateway gateway = new Gateway();
			for(String line:lines){
				line = line.replaceAll("\r$", "");
				line.replaceAll("/\n/g", "");
				
				// Each prefix is tested only at the start of the line; "D_IP:" has five
				// characters, hence substring(5), while "D_DNS:" has six.
				if(line.indexOf("D_IP:") == 0){
					gateway.setIpAddress(line.substring(5));
				}else if(line.indexOf("D_SN:") == 0){
					gateway.setSubMask(line.substring(5));
				}else if(line.indexOf("D_GW:") == 0){
					gateway.setGateway(line.substring(5));
				}else if(line.indexOf("D_DNS:") == 0){
					gateway.setDnsServer(line.substring(6));
				}
			}
			
			return gateway;
		}
		
		return null;
	}

	/**
	 * Gateway udp message parser.
	 * 
	 * @throws AuthErrorException
	 */
	public Gateway parserGateway(DatagramPacket recvPacket, String msgRecv) throws AuthErrorException, ErrorException {
		// msgRecv must have at least four characters, or the substring calls throw. Any message
		// starting with "AUT" aborts parsing, and the trimmed text from index 4 on becomes the MAC
		// address carried by the exception.
		if("AUT".equals(msgRecv.substring(0, 3))){
			logger.debug("Auth is error!!");
			
			AuthErrorEvent authEvent = new AuthErrorEvent(this);
			String strMacAddress = msgRecv.substring(4, msgRecv.length()).trim();
			authEvent.setMacAddress(strMacAddress);
			
			AuthErrorException authError = new AuthErrorException();
			authError.setAuthErrorEvent(authEvent);
			throw authError;
			
		}
		
		// Only the exact text "ERR\n" counts as an error reply; "ERR\r\n" falls through to normal
		// parsing.
		if("ERR\n".equals(msgRecv)){
			GatewayErrorEvent event = new GatewayErrorEvent(this);
			
			event.setReason("Error occurs!!");
			
			ErrorException error = new ErrorException();
			error.setErrorEvent(event);
			throw error;
		}
		
		// Lines with an unknown prefix are ignored, and a key that never appears leaves its
		// Gateway field at its default.
		String[] lines = msgRecv.split("\n");
		
		Gateway gateway = new Gateway();
		for(String line:lines){
			// A raw 6-byte MAC (a line of 10) may end in the byte 0x0D; that is not a line end.
			if(line.endsWith("\r") && !(line.startsWith("MAC:") && line.length() == 10)){
				line = line.substring(0, line.length() - 1);
			}
			line.replaceAll("/\n/g", "");
			
			if(line.indexOf("NAME:") == 0){
				gateway.setName(line.substring(5));
			}else if(line.indexOf("IP:") == 0){
				gateway.setIpAddress(line.substring(3));
			}else if(line.indexOf("HWV:") == 0){
				gateway.setHwv(line.substring(4));
			}else if(line.indexOf("SWV:") == 0){
				gateway.setSWV(line.substring(4));
			}else if(line.indexOf("RFV:") == 0){
				gateway.setRFV(line.substring(4));
			}else if(line.indexOf("RFF:") == 0){
				gateway.setRFF(line.substring(4));
			}else if(line.indexOf("SN:") == 0){
				gateway.setSubMask(line.substring(3));
			}else if(line.indexOf("GW:") == 0){
				gateway.setGateway(line.substring(3));
			}else if(line.indexOf("DNS:") == 0){
				gateway.setDnsServer(line.substring(4));
			}else if(line.indexOf("MAC:") == 0){
				// Any MAC line marks the FW state, whatever its length.
				gateway.setGatewayState(Gateway.GatewayState.FW);
				
				// Ten characters means "MAC:" plus six raw bytes. Each byte is printed in hex
				// without zero padding, so bytes 0x00 and 0x1A give "0-1a", and the trailing dash
				// is cut off afterwards.
				if(line.length() == 10){
					StringBuilder sbMacAddr = new StringBuilder();
					String strMacAddr = line.substring(4);
					int length = strMacAddr.length();
					for(int i=0; i<length; i++){
						char ch = strMacAddr.charAt(i);
						
						byte b = (byte)ch;
						short s2 = Util.convertUnsignedByte(b);
						sbMacAddr.append(Integer.toHexString(s2));
						
						sbMacAddr.append("-");
					}
					
					String strMac = sbMacAddr.toString();
					gateway.setMacAddress(strMac.substring(0, strMac.length() - 1));
					
					/* the gateway didn't send hwv, hwv is f1 */
					gateway.setHwv("f1");
					/* may be the gateway didn't send IP, use the recvPacket ip */
					gateway.setIpAddress(recvPacket.getAddress().getHostAddress());
					
				}else if(line.length() == 21){
					// A 21-character line is "MAC:" plus a 17-character text form such as
					// "00-1A-22-01-02-03", which is stored as sent.
					gateway.setMacAddress(line.substring(4));
				}
			}else if(line.indexOf("UPWD:") == 0){
				gateway.setPassword(line.substring(5));
			}else if(line.indexOf("VER:") == 0){
				gateway.setFWVersion(line.substring(4));
			}else if(line.indexOf("TFTP:") == 0){
				gateway.setTftpServer(line.substring(5));
			}else if(line.indexOf("DHCP:") == 0){
				String value = line.substring(5);
				// Only the exact upper-case "TRUE" enables DHCP; any other value, including
				// "true", disables it.
				if("TRUE".equals(value)){
					gateway.setDhcp(true);
				}else{
					gateway.setDhcp(false);
				}
			}else if(line.indexOf("ID:") == 0){
				// An ID reply is read from the raw packet bytes rather than the decoded string.
				// Bytes from index 3 up to, but not including, the last two form the dash-joined,
				// zero-padded MAC, and the second-last byte is the hardware version. For an
				// 11-byte packet, indices 3 to 8 give the MAC and index 9 gives the version.
				StringBuilder sbMacAddr = new StringBuilder();
				byte[] data = Arrays.copyOf(recvPacket.getData(),recvPacket.getLength());
				for(int i=3; i<data.length - 2; i++){
					String hexValue = Integer.toHexString(Util.convertUnsignedByte(data[i]));
					if(hexValue.length() == 1){
						hexValue = "0" + hexValue;
					}
					sbMacAddr.append(hexValue);
					sbMacAddr.append("-");
				}
				
				short hwVersion = Util.convertUnsignedByte(data[data.length - 2]);
				
				String strMac = sbMacAddr.toString();
				gateway.setMacAddress(strMac.substring(0, strMac.length() - 1));
				gateway.setHwv(Integer.toHexString(hwVersion));
				
				/* may be the gateway didn't send IP, use the recvPacket ip */
				gateway.setIpAddress(recvPacket.getAddress().getHostAddress());
				// BL state, as opposed to the FW state set by a MAC line.
				gateway.setGatewayState(Gateway.GatewayState.BL);
			}
			else if(line.indexOf("RFM:") == 0) {
				/*
				01 standard
				0D homematic
				13 FS20
				14 KOPP
				15 ABUS
				16 RS2W
				other values: free control
				*/
				String val = (line.substring("RFM:".length()));
				// The raw code is kept alongside the decoded mode, and any code not listed maps to
				// FREE_CONTROL.
				gateway.RFM=val;

				// "01" is compared case-sensitively and the other codes ignoring case, which makes
				// a difference only for "0D".
				if("01".equals(val)) {
					gateway.setRf868Mode(Gateway.RF868Mode.STANDARD);
				}
				else if ("0D".equalsIgnoreCase(val)) {
					gateway.setRf868Mode(Gateway.RF868Mode.HOMEMATIC);
				}
				else if ("13".equalsIgnoreCase(val)) {
					gateway.setRf868Mode(Gateway.RF868Mode.FS20);
				}
				else if ("14".equalsIgnoreCase(val)) {
					gateway.setRf868Mode(Gateway.RF868Mode.KOPP);
				}
				else if ("15".equalsIgnoreCase(val)) {
					gateway.setRf868Mode(Gateway.RF868Mode.ABUS);
				}
				else if ("16".equalsIgnoreCase(val)) {
					gateway.setRf868Mode(Gateway.RF868Mode.RS2W);
				} else {
					gateway.setRf868Mode(Gateway.RF868Mode.FREE_CONTROL);
				}

			}
			else if(line.indexOf("TZ:") == 0) {
				String val = (line.substring("TZ:".length()));
				// The raw hex text is kept as well as the parsed UTCTime.
				gateway.TZ=val;
				UTCTime utcTime = UTCTime.parseFromHexString(val);
				gateway.setUTCTime(utcTime);
			} else if(line.indexOf("EID:") == 0) {
				String val = (line.substring("EID:".length()));
				gateway.setEid(val);
			} else if(line.indexOf("FF:") == 0) {
				String val = (line.substring("FF:".length()));
				gateway.setFf(val);
			} else if(line.indexOf("RFS:") == 0) {
				String val = (line.substring("RFS:".length()));
				// Only these four codes set a frequency; any other value leaves it unchanged.
				if("00".equals(val)) {
					gateway.setRFfrequency(Gateway.RFfrequency.NULL);
				} else if("10".equals(val)) {
					gateway.setRFfrequency(Gateway.RFfrequency.F433);
				} else if("01".equals(val)) {
					gateway.setRFfrequency(Gateway.RFfrequency.F868);
				} else if("11".equals(val)) {
					gateway.setRFfrequency(Gateway.RFfrequency.BOTH);
				}
			}
		}

		// Falls back to "f8" when no line set a hardware version; a 10-character MAC line sets
		// "f1", and an ID line sets its version byte.
		if(gateway.getHwv() == null || gateway.getHwv().length()==0)
		{
			gateway.setHwv("f8");
		}

		return gateway;
	}

}
