/*
 * Writes a Prolog as XML. serialize adds the Prolog root, writes VersionControlID only when it is
 * non-empty, then calls serializeFields, which always adds a LastModification element containing
 * Translator details, user, host, timestamp and an optional checksum. isSpecified lets subclasses
 * skip the LastModification block when the translator program holds the "Undefined" marker.
 */
package com.ellaria.translator.configfiles.prolog.xml;

import com.ellaria.translator.configfiles.prolog.model.Prolog;
import com.ellaria.translator.configfiles.prolog.util.XMLSerializerException;
import com.ellaria.translator.configfiles.prolog.util.XMLSerializerFormatType;
import com.zenvavio.util.StringUtils;

import javax.xml.stream.XMLStreamException;

import org.codehaus.stax2.XMLStreamWriter2;
import org.codehaus.staxmate.out.SMOutputElement;
import org.codehaus.staxmate.out.SMRootFragment;

public class PrologSerializer extends XMLSerializer {

    public PrologSerializer( XMLSerializerFormatType formatType ) {
        super( formatType );
    }

    /**
     * Package-private, so only classes in this package can make a serializer that writes into an
     * existing stream writer.
     */
    PrologSerializer( XMLSerializerFormatType type, XMLStreamWriter2 xsw ) {
        super( type, xsw);
    }

    @Override
    public String serialize( Object obj ) {
        Prolog p = (Prolog) obj;

        try {
            SMRootFragment smOut = setupDocumentRoot();

            SMOutputElement root = smOut.addElement( PrologXMLConstants.PROLOG_ELMNT_NME );
            if ( getFormatType().isFormatted() ) {
                root.setIndentation( "\n                                ", 5, 4 );
            }
            // Both a null and an empty ID are left out.
            if ( p.getVersionControlID() != null && p.getVersionControlID().length() != 0 ) {
                serializeStringValue( root, PrologXMLConstants.SRC_CTL_ID, p.getVersionControlID() );
            }
            serializeFields( root, p ); // Prolog fields.
            smOut.closeRoot();

            return getWriter().toString();
        }
        catch ( XMLStreamException e ) {
            throw new XMLSerializerException( "Unable to encode Prolog as XML ", e );
        }
    }

    @Override
    protected void serializeFields( SMOutputElement elem, Object obj  ) {
        try {
            Prolog prolog = ( Prolog ) obj;

            // LastModification and Translator are always written, even when every value inside
            // them is null.
            SMOutputElement lastMod = elem.addElement( PrologXMLConstants.LAST_MOD );

            SMOutputElement translator = lastMod.addElement( PrologXMLConstants.TRANSLATOR );
            serializeStringValue( translator, PrologXMLConstants.TRANSLATOR_PROGRAM, prolog.getTranslatorProgram() );
            // A null version, which is what the parser stores for unparsable text, is left out.
            if ( prolog.getTranslatorVersionNumber() != null ) {
                serializeStringValue( translator, PrologXMLConstants.TRANSLATOR_VERSION_NO, prolog.getTranslatorVersionNumber().toString() );
            }
            serializeStringValue( translator, PrologXMLConstants.TRANSLATOR_BUILD_NO, prolog.getTranslatorBuildNumber() );

            serializeStringValue( lastMod, PrologXMLConstants.USER, prolog.getLastModUser() );
            serializeStringValue( lastMod, PrologXMLConstants.HOST, prolog.getLastModHost() );
            serializeStringValue( lastMod, PrologXMLConstants.TIMESTAMP, prolog.getLastModTimestamp() );

            // A null, empty or whitespace-only checksum produces no Checksum element.
            if ( StringUtils.isNotBlank( prolog.getLastModChecksum() )) {
                serializeStringValue( lastMod, PrologXMLConstants.CHECKSUM, prolog.getLastModChecksum() );
            }
        }
        catch ( XMLStreamException e ) {
            throw new XMLSerializerException( "Unable to convert common Prolog elements", e );
        }
    }

    protected boolean isSpecified( Prolog prolog ) {
        // The constant is the receiver of equals, so a null program returns true.
        return ! PrologXMLConstants.UNSPECIFIED_PROGRAM_VALUE.equals( prolog.getTranslatorProgram() );
    }

}
