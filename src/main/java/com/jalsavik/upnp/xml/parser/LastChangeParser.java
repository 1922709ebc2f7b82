/*
 * Reads a LastChange event document into a LastChangeEvent holding one Instance per InstanceID
 * element. parse turns the string into UTF-8 bytes and runs the shared SAXParser with a fresh
 * XmlHandler. The handler creates the event at the Event element and opens an Instance at each
 * InstanceID. It copies the val attribute of each known state variable element into that instance,
 * and stores the instance in the event's instanceMap when InstanceID closes. getLastChangeEvent
 * then returns the result, with every value still a raw string.
 */
package com.jalsavik.upnp.xml.parser;

import com.jalsavik.upnp.xml.LastChangeEvent;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class LastChangeParser {

    /**
     * Replaced only when an Event start tag is seen, so a document without one leaves the previous
     * parse's event in place. It is null before any such tag.
     */
    private LastChangeEvent event;
    /**
     * Built once in the constructor and reused by each parse; it stays null if creation fails.
     */
    private SAXParser parser;

    public LastChangeEvent getLastChangeEvent() {
        return event;
    }

    public LastChangeParser() {
        SAXParserFactory saf = SAXParserFactory.newInstance();
        try {
            // events come from remote devices, so external entities are not resolved
            saf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException | SAXException e) {
            // the parser implementation does not support these features
        }
        try {
            parser = saf.newSAXParser();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
    }

    /**
     * Nothing is returned or thrown. Errors, including an encoding failure, are printed, and the
     * result is read through getLastChangeEvent.
     */
    public void parse(String xmlContent) {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(xmlContent.getBytes("UTF8"));
            parser.parse(bais, new XmlHandler());
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private class XmlHandler extends DefaultHandler
    {
        /**
         * The instance being filled. State variable elements sit inside InstanceID, so they write
         * to the one opened last.
         */
        private LastChangeEvent.Instance currentInstance;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
           // Each state variable carries its value in the val attribute rather than in element
           // text, so all the work happens at start tags and no characters callback is needed. A
           // missing val stores null, since getValue returns null for an absent attribute.
           if ("Event".equals(qName)) {
                event = new LastChangeEvent();
            } else if ("InstanceID".equals(qName)) {
                currentInstance = new LastChangeEvent.Instance();
                // The id is kept as a string and later used as the map key.
                String id = attributes.getValue("val");
                currentInstance.id = id;
            } else if ("TransportState".equals(qName)) {
                String val = attributes.getValue("val");
                // TransportState val="PLAYING" stores "PLAYING" as is. No variable is checked or
                // converted.
                currentInstance.transportState = val;
            } else if ("NumberOfTracks".equals(qName)) {
                String val = attributes.getValue("val");
                currentInstance.numberOfTracks = val;
            } else if ("CurrentTrack".equals(qName)) {
               String val = attributes.getValue("val");
               currentInstance.currentTrack = val;
            } else if ("CurrentTrackURI".equals(qName)) {
               String val = attributes.getValue("val");
               currentInstance.currentTrackURI = val;
            } else if ("PlaybackStorageMedium".equals(qName)) {
               String val = attributes.getValue("val");
               currentInstance.playbackStorageMedium = val;
            } else if ("RecordStorageMedium".equals(qName)) {
               String val = attributes.getValue("val");
               currentInstance.recordStorageMedium = val;
            } else if ("PossiblePlaybackStorageMedia".equals(qName)) {
               String val = attributes.getValue("val");
               currentInstance.possiblePlaybakStorageMedia = val;
            } else if ("PossibleRecordStorageMedia".equals(qName)) {
               String val = attributes.getValue("val");
               currentInstance.possibleRecordStorageMedia = val;
            } else if ("CurrentPlayMode".equals(qName)) {
               String val = attributes.getValue("val");
               currentInstance.currentPlayMode = val;
            } else if ("TransportPlaySpeed".equals(qName)) {
               String val = attributes.getValue("val");
               currentInstance.transportPlaySpeed = val;
            } else if ("RecordMediumWriteStatus".equals(qName)) {
               String val = attributes.getValue("val");
               currentInstance.recordMediumWriteStatus = val;
            } else if ("CurrentRecordQualityMode".equals(qName)) {
               String val = attributes.getValue("val");
               currentInstance.currentRecordQualityMode = val;
            } else if ("PossibleRecordQualityMode".equals(qName)) {
               String val = attributes.getValue("val");
               currentInstance.possibleRecordQualityMode = val;
            } else if ("TransportStatus".equals(qName)) {
               String val = attributes.getValue("val");
               currentInstance.transportStatus = val;
            } else if ("CurrentTrackDuration".equals(qName)) {
               String val = attributes.getValue("val");
               currentInstance.currentTrackDuration = val;
            } else if ("CurrentMediaDuration".equals(qName)) {
               String val = attributes.getValue("val");
               currentInstance.currentMediaDuration = val;
            } else if ("CurrentTrackMetaData".equals(qName)) {
               String val = attributes.getValue("val");
               // Stored as attribute text, with entity references already replaced by the parser.
               currentInstance.currentTrackMetadata = val;
            } else if ("AVTransportURI".equals(qName)) {
               String val = attributes.getValue("val");
               currentInstance.avTransportURI = val;
            } else if ("NextAVTransportURI".equals(qName)) {
               String val = attributes.getValue("val");
               currentInstance.nextAVTransportURI = val;
            } else if ("CurrentTransportActions".equals(qName)) {
               // Element names not listed in this chain are ignored.
               String val = attributes.getValue("val");
               currentInstance.currentTransportActions = val;
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            if ("InstanceID".equals(qName)) {
                // The instance is stored only at its end tag, after all its variables are set.
                // This needs an Event start tag earlier in the document, because event owns the
                // map.
                event.instanceMap.put(currentInstance.id, currentInstance);
            }
        }
    }
}
