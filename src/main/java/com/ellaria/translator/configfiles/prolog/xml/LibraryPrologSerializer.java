/*
 * Writes a LibraryProlog as XML text through the StaxMate output that the parent serializer sets
 * up. serialize opens a root fragment, adds the LibraryProlog element, fills it through
 * serializeFields, and closes the root before reading the writer's text. serializeFields writes
 * elements in a fixed order. It wraps the Metadata, Includes, Dependencies, RequiredDataSources,
 * RequiredURLs and PluggableConstants groups only when they have entries. It hands the
 * LastModification block to PrologSerializer only when the translator program is specified.
 * Referenced libraries are written by ReferencedLibrarySerializer, which shares this instance's
 * format type and stream writer.
 */
package com.ellaria.translator.configfiles.prolog.xml;

import com.ellaria.translator.configfiles.prolog.model.LibraryProlog;
import com.ellaria.translator.configfiles.prolog.model.Metadata;
import com.ellaria.translator.configfiles.prolog.model.PluggableContainer;
import com.ellaria.translator.configfiles.prolog.model.ReferencedLibrary;
import com.ellaria.translator.configfiles.prolog.util.XMLSerializerException;
import com.ellaria.translator.configfiles.prolog.util.XMLSerializerFormatType;

import javax.xml.stream.XMLStreamException;

import org.codehaus.stax2.XMLStreamWriter2;
import org.codehaus.staxmate.out.SMOutputElement;
import org.codehaus.staxmate.out.SMRootFragment;

public class LibraryPrologSerializer extends PrologSerializer {

    public LibraryPrologSerializer( XMLSerializerFormatType formatType ) {
        super( formatType );
    }

    /**
     * Writes into an existing stream writer; serializeIncludes and serializeDependencies build
     * nested serializers this way so their output lands in the same document.
     */
    public LibraryPrologSerializer( XMLSerializerFormatType formatType, XMLStreamWriter2 xsw ) {
        super( formatType, xsw );
    }

    @Override
    public String serialize( Object libraryProlog ) {
        // Any argument that is not a LibraryProlog fails here with ClassCastException.
        LibraryProlog lp = (LibraryProlog) libraryProlog;
        try {
            SMRootFragment smOut = setupDocumentRoot();

            SMOutputElement root = smOut.addElement( LibraryPrologXMLConstants.LIBRARY_PROLOG );
            if ( getFormatType().isFormatted() ) {
                // Only formatted types get line breaks and indentation; unformatted output is
                // written without them.
                root.setIndentation( "\n                                ", 5, 4 );
            }
            serializeFields( root, lp ); // Prolog fields.
            // closeRoot closes every element still open, so the text read from the writer next is
            // complete.
            smOut.closeRoot();
            return getWriter().toString();
        }
        catch ( XMLStreamException e ) {
            throw new XMLSerializerException( "Unable to encode Prolog as XML ", e );
        }
    }

    @Override
    protected void serializeFields( SMOutputElement root, Object obj ) {
        try {
            LibraryProlog lp = (LibraryProlog) obj;

            // The order of these calls fixes the order of elements in the output; Metadata comes
            // right after ProjectStatus.
            serializeStringValue( root, LibraryPrologXMLConstants.PROJECT_KEY, lp.getProjectKey() );
            serializeStringValue( root, LibraryPrologXMLConstants.LIBRARY_VERSION, lp.getLibraryVersion() );
            serializeStringValue( root, LibraryPrologXMLConstants.PROJECT_STATUS, lp.getProjectStatus() );
            serializeMetaData( root, lp );

            serializeStringValue( root, LibraryPrologXMLConstants.LIBRARY_PREFIX, lp.getPrefix() );
            serializeStringValue( root, LibraryPrologXMLConstants.LIBRARY_BUILD, lp.getLibraryBuild() );
            serializeStringValue( root, LibraryPrologXMLConstants.LIBRARY_ROLE, lp.getLibraryRole() );
            // A null minimum version is left out. Because the parser stores null for unparsable
            // version text, such a value disappears on a read-then-write round trip.
            if ( lp.getMinTransVersion() != null ) {
                serializeStringValue( root, LibraryPrologXMLConstants.MIN_TRANSFORMER_VERSION, lp.getMinTransVersion().toString() );
            }
            serializeStringValue( root, LibraryPrologXMLConstants.LIBRARY_NAME, lp.getLibraryName() );
            serializeStringValue( root, LibraryPrologXMLConstants.ENCODING, lp.getEncoding() );

            // isSpecified compares with the "Undefined" constant, so a null translator program
            // counts as specified and LastModification is still written.
            if ( isSpecified( lp ) ) {
                // Only serialize the Prolog fields if a program is specified.
                super.serializeFields( root, lp );
            }

            serializeStringValue( root, LibraryPrologXMLConstants.DESCRIPTION, lp.getDescription() );
            serializeStringValue( root, LibraryPrologXMLConstants.SELECTED_CONTENT, lp.getSelectedContent() );

            serializeIncludes( root, lp );
            serializeDependencies( root, lp );

            // Names are nested in a RequiredDataSources wrapper, while the parser matches the
            // DataSourceName elements themselves. For example, ["a","b"] gives one wrapper holding
            // two DataSourceName elements.
            if ( ! lp.getRequiredDataSourceNames().isEmpty() ) {
                SMOutputElement reqDataSources = root.addElement( LibraryPrologXMLConstants.REQUIRED_DATA_SOURCES );
                for ( String ds : lp.getRequiredDataSourceNames() ) {
                    serializeStringValue( reqDataSources, LibraryPrologXMLConstants.DATA_SOURCE_NAME, ds );
                }
            }

            if ( ! lp.getRequiredURLs().isEmpty()  ) {
                SMOutputElement reqUrls = root.addElement( LibraryPrologXMLConstants.REQUIRED_URLS );
                for ( String u : lp.getRequiredURLs() ) {
                    serializeStringValue( reqUrls, LibraryPrologXMLConstants.URL, u );
                }
            }

            // A null flag writes nothing, whereas false is written as "false", so the two stay
            // distinct after a round trip.
            if ( lp.getDynamicURLs() != null  ) {
                serializeStringValue( root, LibraryPrologXMLConstants.DYNAMIC_URLS, Boolean.toString( lp.getDynamicURLs() ) );
            }

            serializePluggableList( root, lp );
        }
        catch ( XMLStreamException e ) {
            throw new XMLSerializerException( "Unable to convert common Prolog elements", e );
        }
    }

    private void serializePluggableList( SMOutputElement root, LibraryProlog lp ) throws XMLStreamException {
        if ( ! lp.getPluggableList().isEmpty() ) {
            SMOutputElement plugList = root.addElement( LibraryPrologXMLConstants.PLUGGABLES );
            for ( PluggableContainer pc : lp.getPluggableList() ) {
                SMOutputElement plElem = plugList.addElement( LibraryPrologXMLConstants.PLUGGABLE );
                serializeStringValue( plElem, LibraryPrologXMLConstants.PLUGGABLE_NAME, pc.getName() );
                serializeStringValue( plElem, LibraryPrologXMLConstants.PLUGGABLE_LOCATION, pc.getLocation() );
                if ( pc.getDescription() != null  ) {
                    serializeStringValue( plElem, LibraryPrologXMLConstants.PLUGGABLE_DESC, pc.getDescription() );
                }
            }
        }
    }

    private void serializeIncludes( SMOutputElement root, LibraryProlog lp ) throws XMLStreamException {
        if ( ! lp.getIncludes().isEmpty() ) {
            SMOutputElement includes = root.addElement( LibraryPrologXMLConstants.INCLUDES );
            for ( ReferencedLibrary inc : lp.getIncludes() ) {
                // Each entry gets its own serializer, but all of them write into the shared stream
                // writer under the single Includes element.
                ReferencedLibrarySerializer rls = new ReferencedLibrarySerializer( getFormatType(), getXmlStreamWriter() );
                rls.serialize( inc, includes );
            }
        }
    }


    private void serializeDependencies( SMOutputElement root, LibraryProlog lp) throws XMLStreamException {
        if ( ! lp.getDependencies().isEmpty() ) {
            SMOutputElement dependencies = root.addElement( LibraryPrologXMLConstants.DEPENDENCIES );
            for ( ReferencedLibrary dep : lp.getDependencies() ) {
                ReferencedLibrarySerializer rls = new ReferencedLibrarySerializer( getFormatType(), getXmlStreamWriter() );
                rls.serialize( dep, dependencies );
            }
        }

    }

    private void serializeMetaData( SMOutputElement root, LibraryProlog lp ) throws XMLStreamException {
        // A null Metadata object and an empty property list both produce no Metadata element.
        if ( lp.getMetadata() != null && ! lp.getMetadata().getMetadataPropertyList().isEmpty() ) {
            SMOutputElement metadataElem = root.addElement( LibraryPrologXMLConstants.METADATA_QNAME );
            for ( Metadata.MetadataProperty mdp : lp.getMetadata().getMetadataPropertyList() ) {
                SMOutputElement mdpElem = metadataElem.addElement( LibraryPrologXMLConstants.METADATA_PROPERTY_QNAME );
                serializeStringValue( mdpElem, LibraryPrologXMLConstants.METADATA_PROPERTY_NAME_QNAME, mdp.getName() );
                serializeStringValue( mdpElem, LibraryPrologXMLConstants.METADATA_PROPERTY_VALUE_QNAME, mdp.getValue() );
            }
        }
    }
}
