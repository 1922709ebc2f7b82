/*
 * Turns DIDL-Lite XML from a media server into a list of DidlObject values, one Container or Item
 * for each container or item element. Each parse call resets the result list and records the
 * MediaServer. It then runs the shared SAXParser with a fresh ContentHandler. The handler builds
 * the current object from its start tag attributes, fills it from child elements, and appends it
 * to the list when its end tag closes. getDidlObjects returns the list from the latest parse, so
 * read it after parse returns and before the next call.
 */
package com.jalsavik.upnp.xml.parser;

import com.jalsavik.upnp.av.MediaServer;
import com.jalsavik.upnp.utils.Logger;
import com.jalsavik.upnp.xml.Container;
import com.jalsavik.upnp.xml.DidlObject;
import com.jalsavik.upnp.xml.Item;
import com.jalsavik.upnp.xml.ObjectClass;
import com.jalsavik.upnp.xml.Res;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class DidlSaxParser {
    /**
     * Created once in the constructor and reused by every parse call; it stays null if the factory
     * cannot create a parser.
     */
    private SAXParser parser;
    /**
     * The result list is replaced at the start of each parse and is null until the first one.
     */
    private List<DidlObject> didlObjects;
    /**
     * Copied onto every Container and Item built during the current parse.
     */
    private MediaServer currentMediaServer;
    private static Logger logger = Logger.getLogger(DidlSaxParser.class);

    public DidlSaxParser() {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        try {
            // documents come from remote devices, so external entities are not resolved
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException | SAXException e) {
            // the parser implementation does not support these features
        }
        try {
            parser = spf.newSAXParser();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
    }

    /**
     * Encodes the string as UTF-8 bytes and parses those. Parse and I/O errors are printed, not
     * thrown, so getDidlObjects then holds only the objects whose end tag was reached before the
     * failure.
     */
    public void parse(String xmlContent, MediaServer mediaServer) {
        try {
            didlObjects = new ArrayList<DidlObject>();
            currentMediaServer = mediaServer;
            parser.parse(new ByteArrayInputStream(xmlContent.getBytes("UTF8")), new ContentHandler() );
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like the String overload but hands the stream straight to the parser.
     */
    public void parse(InputStream is, MediaServer mediaServer) {
        didlObjects = new ArrayList<DidlObject>();
        currentMediaServer = mediaServer;
        try {
            parser.parse(is, new ContentHandler() );
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public List<DidlObject> getDidlObjects() {
        return didlObjects;
    }

    /**
     * A new instance is made for each parse call, so its fields start empty, while finished
     * objects go to the outer didlObjects.
     */
    private class ContentHandler extends DefaultHandler {

        private static final String ITEM_TAG = "item";
        private static final String CONTAINER_TAG = "container";

        /**
         * The Container or Item opened most recently; child elements such as dc:title or res write
         * into it.
         */
        private DidlObject currentTag;
        /**
         * The res element being read: its attributes are taken at the start tag and its URL at the
         * end tag.
         */
        private Res res;
        /**
         * Holds the text seen since the most recent start tag.
         */
        private String tagValue;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            // text is collected per element, possibly over several characters() calls
            tagValue = "";

            // Elements are matched by their raw qualified names, prefix included. Numeric
            // attributes go through parseInt, which throws NumberFormatException for a missing
            // (null) or non-numeric value. The empty catch then leaves the field as it was, so
            // childCount="12" gives 12, while an absent childCount changes nothing.
            if (CONTAINER_TAG.equals(qName)) {
                Container container = new Container();
                container.mediaServer = currentMediaServer;
                currentTag = container;
                container.id = attributes.getValue("id");
                container.parentID = attributes.getValue("parentID");
                try {
                    container.neverPlayable = Integer.parseInt(attributes.getValue("neverPlayable"));
                } catch (NumberFormatException e) {}
                try {
                    container.restricted = Integer.parseInt(attributes.getValue("restricted"));
                } catch (NumberFormatException e) {}
                try {
                    container.childCount = Integer.parseInt(attributes.getValue("childCount"));
                } catch (NumberFormatException e) {}
            } else if (ITEM_TAG.equals(qName)) {
                // Items also read refID but have no childCount.
                Item item = new Item();
                item.mediaServer = currentMediaServer;
                currentTag = item;
                item.id = attributes.getValue("id");
                item.parentID = attributes.getValue("parentID");
                item.refID = attributes.getValue("refID");
                try {
                    item.neverPlayable = Integer.parseInt(attributes.getValue("neverPlayable"));
                } catch (NumberFormatException e) {}
                try {
                    item.restricted = Integer.parseInt(attributes.getValue("restricted"));
                } catch (NumberFormatException e) {}

            } else if ("res".equals(qName)) {
                // A new Res is made for each res element, so each one becomes its own entry in the
                // owner's resList at its end tag.
                res = new Res();
                res.setDuration(attributes.getValue("duration"));
                try {
                    res.size = Long.parseLong(attributes.getValue("size"));
                } catch (NumberFormatException e) {}
                res.protocolInfo = attributes.getValue("protocolInfo");
                try {
                    res.bitrate = Integer.parseInt(attributes.getValue("bitrate"));
                } catch (NumberFormatException e) {}
                res.resolution = attributes.getValue("resolution");
            } else if ("upnp:searchClass".equals(qName)) {
                currentTag.searchClass = new ArrayList<>();
            } else if ("upnp:createClass".equals(qName)) {
                currentTag.createClass = new ArrayList<>();
            } else if ("upnp:writeStatus".equals(qName)) {
                currentTag.writeStatus = new ArrayList<>();
            } else if ("upnp:artist".equals(qName)) {
                // The artist, genre, album and albumArtURI lists are only created when null, so
                // repeated elements build up in one list. For example, two upnp:artist elements in
                // one item give a two-entry list. The other lists in this chain are replaced by an
                // empty one at each start tag.
                if (currentTag.artist == null) currentTag.artist = new ArrayList<>();
            } else if ("upnp:actor".equals(qName)) {
                currentTag.actor = new ArrayList<>();
            } else if ("upnp:author".equals(qName)) {
                currentTag.author = new ArrayList<>();
            } else if ("upnp:producer".equals(qName)) {
                currentTag.producer = new ArrayList<>();
            } else if ("upnp:director".equals(qName)) {
                currentTag.director = new ArrayList<>();
            } else if ("upnp:genre".equals(qName)) {
                if (currentTag.genre == null) currentTag.genre = new ArrayList<>();
            } else if ("upnp:album".equals(qName)) {
                if (currentTag.album == null) currentTag.album = new ArrayList<>();
            } else if ("upnp:playlist".equals(qName)) {
                currentTag.playlist = new ArrayList<>();
            } else if ("upnp:albumArtURI".equals(qName)) {
                if (currentTag.albumArtURI == null) currentTag.albumArtURI = new ArrayList<>();
            } else if ("upnp:artistDiscographyURI".equals(qName)) {
                currentTag.artistDiscographyURI = new ArrayList<>();
            } else if ("upnp:lyricsURI".equals(qName)) {
                currentTag.lyricsURI = new ArrayList<>();
            } else if ("upnp:longDescription".equals(qName)) {
                currentTag.longDescription = new ArrayList<>();
            } else if ("upnp:icon".equals(qName)) {
                currentTag.icon = new ArrayList<>();
            } else if ("upnp:region".equals(qName)) {
                currentTag.region = new ArrayList<>();
            } else if ("upnp:rights".equals(qName)) {
                currentTag.rights = new ArrayList<>();
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            if ("dc:title".equals(qName)) {
                // For a leaf element like dc:title, tagValue is exactly its text, because it was
                // reset at the start tag.
                currentTag.title = tagValue;
            } else if ("upnp:class".equals(qName)) {
                // The upnp:class text is handed to ObjectClass unchanged.
                currentTag.clazz = new ObjectClass(tagValue);
            } else if ("upnp:genre".equals(qName)) {
                // Adds to the list made or kept at the matching start tag.
                currentTag.genre.add(tagValue);
            } else if ("upnp:album".equals(qName)) {
                currentTag.album.add(tagValue);
            } else if ("upnp:originalTrackNumber".equals(qName)) {
                currentTag.originalTrackNumber = tagValue;
            } else if ("dc:creator".equals(qName)) {
                currentTag.creator = tagValue;
            } else if ("upnp:albumArtURI".equals(qName)) {
                currentTag.albumArtURI.add(tagValue);
            } else if ("upnp:artist".equals(qName)) {
                currentTag.artist.add(tagValue);
            } else if ("res".equals(qName)) {
                // The element text is the resource URL. The Res is attached to whichever object is
                // open at this point.
                res.resUrl = tagValue;
                currentTag.resList.add(res);
            } else if (CONTAINER_TAG.equals(qName) || ITEM_TAG.equals(qName)) {
                // Objects join the result only here.
                didlObjects.add(currentTag);
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            String text = new String(ch, start, length);
            // Appends each chunk. The null branch covers text that arrives before the first start
            // tag, when tagValue has not yet been set.
            tagValue = tagValue == null ? text : tagValue + text;
        }

        @Override
        public void error(SAXParseException e) throws SAXException {
            // The three handlers log the line number and return without rethrowing; warning logs
            // no exception.
            logger.err("Found error. Line is " + e.getLineNumber(), e);
        }

        @Override
        public void warning(SAXParseException e) throws SAXException {
            logger.warn("Found warning. Line is " + e.getLineNumber());
        }

        @Override
        public void fatalError(SAXParseException e) throws SAXException {
            logger.fatal("Fatal error found. Line is " + e.getLineNumber(), e);
        }
    }
}
