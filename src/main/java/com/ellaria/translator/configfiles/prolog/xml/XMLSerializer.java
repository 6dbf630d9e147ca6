/*
 * Base for the XML serializers, holding the format type and the StAX writer that subclasses write
 * through. Subclasses override the three serialize hooks, which otherwise throw
 * NotImplementedException. They get a document or fragment root from setupDocumentRoot and add
 * text children with serializeStringValue. The one-argument constructor builds its own
 * StringWriter and StAX writer, while the two-argument one reuses a writer it is given.
 */
package com.ellaria.translator.configfiles.prolog.xml;

import com.ellaria.translator.configfiles.prolog.util.XMLParserException;
import com.ellaria.translator.configfiles.prolog.util.XMLSerializerException;
import com.ellaria.translator.configfiles.prolog.util.XMLSerializerFormatType;
import com.zenvavio.environment.TraceEnv;

import java.io.StringWriter;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang3.NotImplementedException;
import org.codehaus.stax2.XMLOutputFactory2;
import org.codehaus.stax2.XMLStreamWriter2;
import org.codehaus.stax2.ri.Stax2WriterAdapter;
import org.codehaus.staxmate.SMOutputFactory;
import org.codehaus.staxmate.out.SMOutputContext;
import org.codehaus.staxmate.out.SMOutputElement;
import org.codehaus.staxmate.out.SMRootFragment;

public class XMLSerializer {

    /**
     * One output factory, taken from TraceEnv, is shared by every instance.
     */
    private static final XMLOutputFactory2 of = TraceEnv.get(XMLOutputFactory2.class);

    private final XMLSerializerFormatType formatType;
    private StringWriter writer;
    private final XMLStreamWriter2 xmlStreamWriter;

    XMLSerializer(XMLSerializerFormatType type) {
        formatType = type;
        writer = new StringWriter();
        SMOutputFactory smof = new SMOutputFactory(of);
        try {
            // A StAX failure here is rethrown unchecked as an XMLParserException, so construction
            // either fails or yields a usable writer.
            xmlStreamWriter = smof.createStax2Writer(writer);
        } catch (XMLStreamException e) {
            throw new XMLParserException("Unable to instantiate the XML Serializer",e);
        }
    }

    XMLSerializer(XMLSerializerFormatType type, XMLStreamWriter2 xsw) {
        formatType = type;
        xmlStreamWriter = xsw;
    }

    public String serialize(Object o) {
        throw new NotImplementedException("Serialization method must be overridden");
    }

    protected void serialize(Object dest, SMOutputElement elem) {
        throw new NotImplementedException("Serialisation method must be overridden");
    }

    protected void serializeFields(SMOutputElement elem, Object obj) {
        throw new NotImplementedException("Serialisation method must be overridden");
    }

    protected void serializeStringValue(SMOutputElement elem, String nodeName,String value)  {
       // A null value adds no element at all, so optional fields vanish from the output.
       if (value!= null) {
           try {
               // The null namespace puts the child in no namespace, with its text content escaped
               // by the writer.
               elem.addElementWithCharacters(null, nodeName, value);
           } catch (XMLStreamException e) {
               throw new XMLSerializerException("Unable to generate string due to streaming problem",e);
           }
       }
    }

    protected SMRootFragment setupDocumentRoot() throws XMLStreamException {
        SMRootFragment smOut;
        // A fragment format gives bare elements with no XML declaration; otherwise a full document
        // is started with version 1.0 and no encoding given.
        if (getFormatType().isFragment()) {
            smOut = SMOutputFactory.createOutputFragment(getXmlStreamWriter());
        } else {
            smOut = SMOutputContext.createInstance(Stax2WriterAdapter.wrapIfNecessary(getXmlStreamWriter())).createDocument("1.0",null);
        }
        return smOut;
    }

    public XMLSerializerFormatType getFormatType() {
        return formatType;
    }

    public StringWriter getWriter() {
        return writer;
    }

    public XMLStreamWriter2 getXmlStreamWriter() {
        return xmlStreamWriter;
    }
}
