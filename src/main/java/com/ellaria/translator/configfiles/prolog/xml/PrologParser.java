/*
 * Maps the common prolog elements onto a Prolog through string setters registered on an XMLParser.
 * createProlog registers the setters and reads text rooted at the Prolog element.
 * withPrologSetters returns the parser it was given, so subclasses can chain their own setters
 * onto it.
 */
package com.ellaria.translator.configfiles.prolog.xml;

import com.ellaria.translator.configfiles.prolog.model.Prolog;
import com.zenvavio.build.VersionNumber;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;

import javax.xml.stream.XMLStreamException;

public class PrologParser {
    /**
     * Setters are keyed only by element name, so the translator fields that the serializer nests
     * under LastModification and Translator are still matched by their leaf names.
     */
    public XMLParser withPrologSetters( XMLParser p, Prolog prolog ) {
         p.withStringSetter( PrologXMLConstants.SRC_CTL_ID, prolog::setVersionControlID )
                .withStringSetter( PrologXMLConstants.TRANSLATOR_PROGRAM, prolog::setTranslatorProgram )
                .withStringSetter( PrologXMLConstants.TRANSLATOR_VERSION_NO, s -> prolog.setTranslatorVersionNumber( parseVersionNumber( s ) ) )
                .withStringSetter( PrologXMLConstants.TRANSLATOR_BUILD_NO, prolog::setTranslatorBuildNumber )

                .withStringSetter( PrologXMLConstants.TRANSFORMER_PROGRAM, prolog::setTransformerProgram )
                .withStringSetter( PrologXMLConstants.TRANSFORMER_VERSION_NO, s -> prolog.setTransformerVersionNumber( parseVersionNumber( s ) ) )
                .withStringSetter( PrologXMLConstants.TRANSFORMER_BUILD_NO, prolog::setTransformerBuildNumber )

                // LastMod
                .withStringSetter( PrologXMLConstants.USER, prolog::setLastModUser )
                .withStringSetter( PrologXMLConstants.HOST, prolog::setLastModHost )
                .withStringSetter( PrologXMLConstants.TIMESTAMP, prolog::setLastModTimestamp )
                .withStringSetter( PrologXMLConstants.CHECKSUM, prolog::setLastModChecksum );
        return p;
    }

    public Prolog createProlog( String prologXML ) throws ConfigFileStructureException {

        try {
            Prolog prolog = new Prolog();
            XMLParser p = XMLParser.createInstance();
            p = withPrologSetters( p, prolog );
            p.readFromXML( PrologXMLConstants.PROLOG_ELMNT_NME, prologXML );
            return prolog;
        }
        catch ( XMLStreamException e ) {
            throw new ConfigFileStructureException( "Unable to construct Prolog", e );
        }
    }

    /**
     * Version text that VersionNumber cannot parse yields null instead of failing the whole read,
     * so the related prolog field simply stays null.
     */
    protected VersionNumber parseVersionNumber( String value ) {

        try {
            return new VersionNumber( value );
        } catch( VersionNumber.ParseException ignored ) {
            return null;
        }
    }
}
