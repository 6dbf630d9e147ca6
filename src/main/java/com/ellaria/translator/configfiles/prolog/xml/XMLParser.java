package com.ellaria.translator.configfiles.prolog.xml;

import com.ellaria.translator.configfiles.prolog.util.XMLParserException;
import com.zenvavio.environment.TraceEnv;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.codehaus.stax2.XMLEventReader2;
import org.codehaus.stax2.XMLInputFactory2;

/**
 * Event-based XML reader that sends each element, matched by local name only, to a registered
 * handler. Elements with no handler are skipped, but their children are still visited.
 */
public class XMLParser {

    /**
     * Maps an element name to a handler that receives the element's text.
     */
    Map<String, Consumer<String>> mapElements;
    /**
     * Maps an element name to a handler that takes the reader itself and must consume the whole
     * block.
     */
    Map<String, Consumer<XMLEventReader2>> mapBlocks;

    public static XMLParser createInstance() {
        return new XMLParser();
    }

    public XMLParser() {
        mapElements = new HashMap<>();
        mapBlocks = new HashMap<>();
    }

    /*
     * Register an element mapping
     *
     * @param key  the local part of an element name
     * @param func the consumer for the string contained within the element
     *
     */
    public XMLParser withStringSetter(String key, Consumer<String> func) {
        mapElements.put(key, func);
        return this;
    }

    /*
     * Register an block mapping
     *
     * @param key  the local part of an element name
     * @param func the consumer that will read the block and assign values.
     *
     */
    public XMLParser withBlock(String key, Consumer<XMLEventReader2> func) {
        mapBlocks.put(key, func);
        return this;
    }


    /**
     * Reads an XML string and passes its elements to the registered handlers.
     *
     * @param rootElement the local name of the root element
     * @param xmlString the XML string
     * @throws XMLStreamException if the XML cannot be parsed
     */
    public void readFromXML(String rootElement,String xmlString) throws XMLStreamException {
        XMLInputFactory2 xif = TraceEnv.get(XMLInputFactory2.class);
        StringReader sr = new StringReader(xmlString);

        XMLEventReader2 reader =  null;

        try {
            reader = (XMLEventReader2) xif.createXMLEventReader(sr);
            readDocument(rootElement, reader);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }

    /**
     * Finds the root element using the given reader and reads its contents.
     *
     * @param rootElement the local name of the root element
     * @param reader the XML reader
     * @throws XMLStreamException if the root element is not found
     */
    protected void readDocument(String rootElement,XMLEventReader2 reader) throws XMLStreamException {
        while (reader.hasNext()) {
            XMLEvent event = reader.nextEvent();
            if (event.isStartElement()) {
                StartElement startElement = event.asStartElement();
                String elementName = startElement.getName().getLocalPart();
                if (elementName.equals(rootElement)) {
                    readElements(reader);
                    return;
                }
            }
        }
        throw new XMLStreamException("Premature end of file");
    }

    /**
     * Reads all remaining elements from the given reader and
     * passes them to the registered handlers.
     *
     * @param reader the XML reader
     * @throws XMLStreamException
     */
    protected void readElements(XMLEventReader2 reader) throws XMLStreamException {
        while (reader.hasNextEvent()) {
            XMLEvent event = reader.nextEvent();
            if (event.isStartElement()) {
                processStartElement(reader,event);
            }
        }
    }

    /**
     * Reads elements from the given reader up to the end of the named block and
     * passes them to the registered handlers.
     *
     * @param blockName the local name of the enclosing block element
     * @param reader the XML reader
     * @throws XMLStreamException
     */
    protected void readElements(String blockName, XMLEventReader2 reader) throws XMLStreamException {
        while (reader.hasNextEvent()) {
            XMLEvent event = reader.nextEvent();
            if (event.isStartElement()) {
                processStartElement(reader,event);
            } else if (event.isEndElement()) {
                EndElement endElement = event.asEndElement();
                String elementName = endElement.getName().getLocalPart();
                if (elementName.equals(blockName)) {
                    return;
                }
            }

        }
    }

    /**
     * When a name has both kinds of handler, the block handler runs first and the string handler
     * then reads from wherever the block handler left the reader.
     */
    private void processStartElement(XMLEventReader2 reader, XMLEvent event) {
        StartElement startElement = event.asStartElement();
        String elementName = startElement.getName().getLocalPart();
        mapBlocks.computeIfPresent(elementName, (k,v) -> {
            v.accept(reader);
            return v;
        });

        mapElements.computeIfPresent(elementName, (k,v) -> {
            try {
                String characters = readCharacters(reader);
                v.accept(characters);
                return v;
            } catch (XMLStreamException e) {
                // The original XMLStreamException is not attached; only this message is passed on.
                throw new XMLParserException("Unable to read characters");
            }
        });
    }

    /**
     * Read all characters within an XML text element.
     *
     * @param reader the XML reader
     * @return the characters from the XML text element
     * @throws XMLStreamException if the characters cannot be read for any reason
     */
    String readCharacters(XMLEventReader2 reader) throws XMLStreamException
    {
        StringBuilder result = new StringBuilder();
        while (reader.hasNext())
        {
            XMLEvent event = reader.nextEvent();
            if (event.isCharacters())
            {
                result.append(event.asCharacters().getData());
            }
            else if (event.isEndElement())
            {
                return result.toString();
            }
        }
        throw new XMLStreamException("Premature end of file");
    }
}
