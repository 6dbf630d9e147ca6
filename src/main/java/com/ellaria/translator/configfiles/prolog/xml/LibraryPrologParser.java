/*
 * Builds a LibraryProlog from XML text by registering callbacks on one XMLParser and letting it
 * walk the document. Leaf elements go to string setters, which include the common prolog setters
 * from PrologParser. Include, Dependency, Metadata and PluggableConstant elements go to block
 * handlers. Each handler passes the shared event reader to a nested or sibling parser that reads
 * only that element and returns a model object, which is then stored on the prolog. The setter and
 * handler registrations are public so ReferencedLibraryParser can apply the same mapping to
 * referenced libraries.
 */
package com.ellaria.translator.configfiles.prolog.xml;

import com.ellaria.translator.configfiles.prolog.model.LibraryProlog;
import com.ellaria.translator.configfiles.prolog.model.Metadata;
import com.ellaria.translator.configfiles.prolog.model.PluggableContainer;
import com.ellaria.translator.configfiles.prolog.model.ReferencedLibrary;
import com.ellaria.translator.configfiles.prolog.util.XMLParserException;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;

import javax.xml.stream.XMLStreamException;

import org.codehaus.stax2.XMLEventReader2;

public class LibraryPrologParser extends PrologParser {

    public LibraryPrologParser() {
    }

    public XMLParser withLibraryPrologSetters( XMLParser p, LibraryProlog libraryProlog ) {
        // Common prolog setters are registered first, then the library-specific ones.
        // DataSourceName and URL add to lists, so every occurrence is kept. An unparsable
        // MinTransformerVersion becomes null through parseVersionNumber. DynamicURLs is true only
        // for the text "true" in any case; anything else, such as "yes", gives false.
        p = withPrologSetters( p, libraryProlog )
                .withStringSetter( LibraryPrologXMLConstants.PROJECT_KEY, libraryProlog::setProjectKey )
                .withStringSetter( LibraryPrologXMLConstants.LIBRARY_VERSION, libraryProlog::setLibraryVersion )
                .withStringSetter( LibraryPrologXMLConstants.LIBRARY_PREFIX, libraryProlog::setPrefix )
                .withStringSetter( LibraryPrologXMLConstants.LIBRARY_BUILD, libraryProlog::setLibraryBuild )
                .withStringSetter( LibraryPrologXMLConstants.PROJECT_STATUS, libraryProlog::setProjectStatus )
                .withStringSetter( LibraryPrologXMLConstants.LIBRARY_NAME, libraryProlog::setLibraryName )
                .withStringSetter( LibraryPrologXMLConstants.LIBRARY_ROLE, libraryProlog::setLibraryRole )
                .withStringSetter( LibraryPrologXMLConstants.ENCODING, libraryProlog::setEncoding )
                .withStringSetter( LibraryPrologXMLConstants.MIN_TRANSFORMER_VERSION,
                        s -> libraryProlog.setMinTransVersion( parseVersionNumber( s ) ) )
                .withStringSetter( LibraryPrologXMLConstants.DESCRIPTION, libraryProlog::setDescription )
                .withStringSetter( LibraryPrologXMLConstants.SELECTED_CONTENT, libraryProlog::setSelectedContent )
                .withStringSetter( LibraryPrologXMLConstants.DATA_SOURCE_NAME, s -> libraryProlog.getRequiredDataSourceNames().add( s ) )
                .withStringSetter( LibraryPrologXMLConstants.URL, s -> libraryProlog.getRequiredURLs().add( s ) )
                .withStringSetter( LibraryPrologXMLConstants.DYNAMIC_URLS, s -> libraryProlog.setDynamicURLs( Boolean.parseBoolean( s ) ) );
        return p;
    }

    /**
     * Every handler gets the same event reader the outer parser is using. Includes, dependencies
     * and pluggables collect in lists, while a second Metadata block replaces the first through
     * setMetadata.
     */
    public XMLParser withLibraryPrologBlockHandlers( XMLParser p, LibraryProlog libraryProlog ) {
        p.withBlock( LibraryPrologXMLConstants.INCLUDE, s -> processIncludeBlock( s, libraryProlog ) )
                .withBlock( LibraryPrologXMLConstants.DEPENDENCY, s -> processDependencyBlock( s, libraryProlog ) )
                .withBlock( LibraryPrologXMLConstants.METADATA_QNAME, s -> processMetadataBlock( s, libraryProlog ) )
                .withBlock( LibraryPrologXMLConstants.PLUGGABLE, s -> processPluggableBlock( s, libraryProlog ) );
        return p;
    }

    /**
     * Setters and block handlers must both be on the parser before readFromXML runs, because the
     * parser only reacts to names it already knows. LibraryProlog is used as the root element
     * name.
     */
    public LibraryProlog createLibraryProlog( String libraryPrologXML ) throws ConfigFileStructureException {
        try {
            LibraryProlog libraryProlog = new LibraryProlog();
            XMLParser p = XMLParser.createInstance();
            p = withLibraryPrologSetters( p, libraryProlog );
            withLibraryPrologBlockHandlers( p, libraryProlog )
                    .readFromXML( LibraryPrologXMLConstants.LIBRARY_PROLOG, libraryPrologXML );

            return libraryProlog;
        }
        catch ( XMLStreamException e ) {
            // Only XMLStreamException is turned into the checked ConfigFileStructureException.
            // XMLParserException from the nested parsers passes through unchecked.
            throw new ConfigFileStructureException( "Unable to construct Library Prolog", e );
        }
    }

    /**
     * An include is read with forInclude true and no original prolog, and the reader stops at the
     * end of the Include element.
     */
    void processIncludeBlock( XMLEventReader2 reader, LibraryProlog lp ) {
        ReferencedLibraryParser rld = new ReferencedLibraryParser();
        ReferencedLibrary rl = rld.createReferencedLibrary( true, null, reader );
        lp.getIncludes().add( rl );
    }


    /**
     * Same as an include, but with forInclude false, so reading ends at the Dependency element.
     */
    void processDependencyBlock( XMLEventReader2 reader, LibraryProlog lp ) {
        ReferencedLibraryParser rlp = new ReferencedLibraryParser();
        ReferencedLibrary rl = rlp.createReferencedLibrary( false, null, reader );
        lp.getDependencies().add( rl );
    }

    void processMetadataBlock( XMLEventReader2 reader, LibraryProlog lp ) {
        MetadataParser mdp = new MetadataParser();
        Metadata md = mdp.createMetadata( reader );
        lp.setMetadata( md );
    }

    void processPluggableBlock( XMLEventReader2 reader, LibraryProlog lp ) {
        PluggableContainerParser pcp = new PluggableContainerParser();
        PluggableContainer pc = pcp.createPluggableContainer( reader );
        lp.getPluggableList().add( pc );
    }

    /*
     * Metadata Parser.
     */
    protected static class MetadataParser extends XMLParser {

        MetadataParser() {}

        /**
         * A fresh XMLParser handles only Property blocks and stops at the end of the enclosing
         * Metadata element, so each Property found adds one entry to the list.
         */
        public Metadata createMetadata( XMLEventReader2 reader ) {
            try {
                Metadata metadata = new Metadata();
                XMLParser p = XMLParser.createInstance();
                p.withBlock( LibraryPrologXMLConstants.METADATA_PROPERTY_QNAME, s -> processMetadataPropertyBlock( s, metadata ) )
                        .readElements( LibraryPrologXMLConstants.METADATA_QNAME, reader );
                return metadata;
            }
            catch ( XMLStreamException e ) {
                throw new XMLParserException( "Unable to construct Metadata", e );
            }
        }

        void processMetadataPropertyBlock( XMLEventReader2 reader, Metadata md ) {
            MetadataPropertyParser mpp = new MetadataPropertyParser();
            Metadata.MetadataProperty mdp = mpp.createMetadataProperty( reader );
            md.getMetadataPropertyList().add( mdp );
        }
    }

    /*
     * Metadata Property Parser.
     */
    protected static class MetadataPropertyParser extends XMLParser {

        MetadataPropertyParser() {}

        /**
         * Name and Value are plain leaf setters scoped to one Property element, so these names do
         * not clash with the library-level setters.
         */
        public Metadata.MetadataProperty createMetadataProperty( XMLEventReader2 reader ) {
            try {
                Metadata.MetadataProperty metadataProperty = new Metadata.MetadataProperty();
                XMLParser p = XMLParser.createInstance();
                p.withStringSetter( LibraryPrologXMLConstants.METADATA_PROPERTY_NAME_QNAME, metadataProperty::setName )
                        .withStringSetter( LibraryPrologXMLConstants.METADATA_PROPERTY_VALUE_QNAME, metadataProperty::setValue )
                        .readElements( LibraryPrologXMLConstants.METADATA_PROPERTY_QNAME, reader );
                return metadataProperty;
            }
            catch ( XMLStreamException e ) {
                throw new XMLParserException( "Unable to construct Metadata Property", e );
            }
        }
    }

    /*
     * Pluggable Container parser.
     */
    protected static class PluggableContainerParser extends XMLParser {

        PluggableContainerParser() {}

        /**
         * Reads Name, Location and Description inside one PluggableConstant. A missing Description
         * stays unset, and the serializer then leaves it out.
         */
        public PluggableContainer createPluggableContainer( XMLEventReader2 reader ) {
            try {
                PluggableContainer pluggableContainer = new PluggableContainer();
                XMLParser p = XMLParser.createInstance();
                p.withStringSetter( LibraryPrologXMLConstants.PLUGGABLE_NAME, pluggableContainer::setName )
                        .withStringSetter( LibraryPrologXMLConstants.PLUGGABLE_LOCATION, pluggableContainer::setLocation )
                        .withStringSetter( LibraryPrologXMLConstants.PLUGGABLE_DESC, pluggableContainer::setDescription )
                        .readElements( LibraryPrologXMLConstants.PLUGGABLE, reader );
                return pluggableContainer;
            }
            catch ( XMLStreamException e ) {
                throw new XMLParserException( "Unable to construct Pluggable container", e );
            }
        }
    }
}
