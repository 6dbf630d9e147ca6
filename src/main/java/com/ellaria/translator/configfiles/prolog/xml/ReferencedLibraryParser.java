/*
 * Reads an Include or Dependency element into a ReferencedLibrary. It reuses the
 * LibraryPrologParser setters and block handlers and adds Name, LocationType and Location. Because
 * those handlers are reused, an Include or Dependency nested inside a referenced library is read
 * recursively by another ReferencedLibraryParser.
 */
package com.ellaria.translator.configfiles.prolog.xml;

import com.ellaria.translator.configfiles.prolog.model.LibraryProlog;
import com.ellaria.translator.configfiles.prolog.model.ReferencedLibrary;
import com.ellaria.translator.configfiles.prolog.util.XMLParserException;

import javax.xml.stream.XMLStreamException;

import org.codehaus.stax2.XMLEventReader2;

public class ReferencedLibraryParser extends LibraryPrologParser {

    ReferencedLibraryParser() {}

    public XMLParser withReferencedLibrarySetters( XMLParser p, ReferencedLibrary referencedLibrary ) {
        p = withPrologSetters( p, referencedLibrary );
        // These "Name" and "Location" setters apply to the referenced library itself; pluggable
        // elements with the same names are read by their own parser.
        withLibraryPrologSetters( p, referencedLibrary )
               .withStringSetter( "Name", referencedLibrary::setName )
               .withStringSetter( "LocationType", referencedLibrary::setLocationType )
               .withStringSetter( "Location", referencedLibrary::setLocation );
        return p;
    }

    /**
     * forInclude decides both the library's kind and which end element stops reading; the
     * LibraryPrologParser handlers always pass null for originalProlog.
     */
    public ReferencedLibrary createReferencedLibrary( boolean forInclude, LibraryProlog originalProlog, XMLEventReader2 reader ) {
        try {
            ReferencedLibrary referencedLibrary = new ReferencedLibrary( forInclude, originalProlog );

            XMLParser p = XMLParser.createInstance();
            p = withReferencedLibrarySetters( p, referencedLibrary );
            withLibraryPrologBlockHandlers( p, referencedLibrary )
                .readElements( forInclude ? LibraryPrologXMLConstants.INCLUDE : LibraryPrologXMLConstants.DEPENDENCY , reader );

            return referencedLibrary;
        }
        catch ( XMLStreamException e ) {
            throw new XMLParserException( "Unable to construct Referenced Library", e );
        }
    }
}
