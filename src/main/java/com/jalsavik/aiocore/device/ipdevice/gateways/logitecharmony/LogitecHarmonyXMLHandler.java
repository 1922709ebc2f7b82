/*
 * Collects the text inside the last oa element parsed and whether its errorcode attribute reported
 * success, for getCDATA to read after parsing.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.logitecharmony;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class LogitecHarmonyXMLHandler extends DefaultHandler {
	private String cdata;
	private boolean inOa = false;
	/**
	 * Starts as true, so a reply without any oa element counts as an error with a null error
	 * string.
	 */
	private boolean hasError = true;
	private String errorString;
	
	public String getCDATA() {
		return this.cdata;
	}
	
	public boolean hasError() {
		return this.hasError;
	}
	
	public String getErrorString() {
		return this.errorString;
	}
	
	@Override
	public void startElement(String uri,String localName,String qName,
            Attributes attr) throws SAXException {
		
		// localName is filled in only because getCDATA turns on namespace processing.
		if (localName.equalsIgnoreCase("oa")){
			this.inOa = true;
			// Each oa start resets the collected text, and only an errorcode of "200" clears the
			// error flag.
			this.cdata = "";
			String errorCode = attr.getValue("errorcode");
			if (errorCode != null && errorCode.equalsIgnoreCase("200")){
				this.hasError = false;
			} else {
				this.hasError = true;
				this.errorString = attr.getValue("errorstring");
			}
		}
	}
	
	@Override
	public void endElement(String namespaceURI, String localName,String qName)
            throws SAXException {
		if (localName.equalsIgnoreCase("oa")){
			this.inOa = false;
		}
	}
	
	@Override
	public void characters(char[] ch,int start,int length) throws SAXException {
        
        // All characters chunks inside the oa element are joined.
        if (this.inOa) {
            this.cdata = this.cdata + new String(ch,start,length);
        }
    }  
}
