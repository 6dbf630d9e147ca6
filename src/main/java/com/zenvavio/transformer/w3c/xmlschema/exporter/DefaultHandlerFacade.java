package com.zenvavio.transformer.w3c.xmlschema.exporter;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that replays a buffered component into its ExportSerializer: each element and
 * character event is handed on to the serializer, which writes it to the schema being exported
 * (or to its current delegate). Other events are ignored, as in DefaultHandler.
 */
/* package */ class DefaultHandlerFacade extends DefaultHandler
{

  private final ExportSerializer serializer;

  DefaultHandlerFacade(ExportSerializer serializer)
  {
    this.serializer = serializer;
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
  {
    // The uri and localName are passed on as well as qName and the attributes.
    serializer.startElement(uri, localName, qName, attributes);
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException
  {
    // Only qName reaches the serializer; uri and localName of the end event are dropped, so
    // closing relies on qName alone.
    serializer.endElement(qName);
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException
  {
    serializer.characters(ch, start, length);
  }
}
