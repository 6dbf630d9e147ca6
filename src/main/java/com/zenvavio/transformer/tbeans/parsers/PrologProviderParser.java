/*
 * Supplies an XML serializer and prolog content instead of parsing anything. setProperties caches
 * the encoding, the DOCTYPE public and system literals, a prolog comment, CDATA element names and
 * a processing-instruction lookup table, turning blank strings into null. getSerializer builds an
 * OutputFormat from these cached values and the requested format type. addPrologInformation writes
 * the comment and then each processing instruction into the serializer. validateConfiguration
 * flags a public ID that has no system literal, and parse always throws, so setProperties must run
 * before the two output methods, which read the cached fields.
 */
package com.zenvavio.transformer.tbeans.parsers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.LookupTable;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.TableEntry;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.tbeans.Parser;
import com.zenvavio.transformer.tbeans.propertyeditors.ListPropertyValue;
import com.zenvavio.transformer.util.XMLSerializer;
import com.zenvavio.util.StringUtils;

import java.io.IOException;
import java.nio.charset.CharacterCodingException;
import java.util.List;
import java.util.Map;

import org.apache.xml.serialize.OutputFormat;
import org.xml.sax.SAXException;

public class PrologProviderParser extends Parser implements XMLSerializerProvider {

  /**
   * This field and the three strings after it are null when their property is blank, so later
   * steps can test for null alone.
   */
  private String _publicID;

  
  private String _systemLiteral;

  
  private String _encoding;

  
  private String _comment;

  
    /**
     * Names of elements whose text is written as CDATA; may be null when the property is unset.
     */
    private ListPropertyValue _cdataElements;


    /**
     * Each row maps a processing-instruction target (the in value) to its data (the out value);
     * null when unset.
     */
    private LookupTable _processingInfoTable;

  
    @Override
    public void validateConfiguration(ConfigObject owner, TBeanConfiguration tc) {
        super.validateConfiguration(owner, tc);

        final Property externalIDPublicProp = tc.getProperty("externalIDPublicLiteral");


        
        // Without the public literal property there is nothing to cross-check.
        if (externalIDPublicProp == null)
            return;

        final String publicID = (String) externalIDPublicProp.getValue();

        // A blank public ID needs no system literal; only a non-blank one does.
        if( StringUtils.isNotBlank( publicID )) {
            boolean systemLiteralInError = false;

            final Property externalIDSystemProp = tc.getProperty("externalIDSystemLiteral");

            if (externalIDSystemProp == null)
                systemLiteralInError = true;
            else {
                final String systemLiteral = (String) externalIDSystemProp.getValue();

                // Only null or an exactly empty string counts as missing here; a whitespace-only
                // literal passes this check.
                if (systemLiteral == null || new String("").equals(systemLiteral))
                    systemLiteralInError = true;
            }

            // The error is attached to the public literal property, not to the system literal.
            if (systemLiteralInError)
                externalIDPublicProp.setContextError("The External Public ID Literal has been set in the DocType, however the System Literal has not. ");
        }

    }

    @Override
    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration tc) {
        super.setProperties(owner, properties, tc);

        final String encoding = (String) properties.get("encoding");

        _encoding = StringUtils.isBlank(encoding) ? null : encoding;

        
        final String publicID = (String) properties.get("externalIDPublicLiteral");

        _publicID = StringUtils.isBlank(publicID) ? null : publicID;

        
        final String systemLiteral = (String) properties.get("externalIDSystemLiteral");

        _systemLiteral = StringUtils.isBlank(systemLiteral) ? null : systemLiteral;

        final String comment = (String) properties.get("prologComment");

        _comment = StringUtils.isBlank(comment) ? null : comment;

        // Stored as is and may be null; setCDataElements checks for that.
        _cdataElements = (ListPropertyValue) properties.get("CDATA");

    
    _processingInfoTable = (LookupTable) properties.get("processingInstruction");

  }

  @Override
  public XMLSerializer getSerializer(DadNode owner, Map properties, MomNode mn, int formatType) {
    // A new serializer is built on each call, so settings never carry over between calls.
    final XMLSerializer xmlSerializer = new XMLSerializer(XMLSerializer.SERIALIZE_AS_USER_SPECIFIED);

    final OutputFormat outputFormat = createOutputFormat(formatType);

    xmlSerializer.setOutputFormat(outputFormat);

    return xmlSerializer;
  }

  @Override
  public void addPrologInformation(XMLSerializer sz, DadNode owner, Map properties, MomNode mn) throws IOException, SAXException {
    // The comment is written before the processing instructions, so it appears first in the
    // prolog.
    addCommentToProlog(sz);
      addProcessingInstruction(sz);
  }

  @Override
  public short parse(DadNode owner, Map properties, MomNode newNode, ReadableMessageContent messageContent, boolean isOnlyValidPossibility) throws ReadableMessageContent.UnderflowException, CharacterCodingException, MomNodeException {
    
    // Reaching parse is treated as an illegal state, since this class only provides serialization.
    throw new IllegalStateException("Should not parse a prolog providing XML parser");
  }

    private void addProcessingInstruction(XMLSerializer sz) throws SAXException {

        if( _processingInfoTable == null )
            return;


        final int count =_processingInfoTable.getTableEntryCount();


        // Instructions are emitted in table order, one per entry.
        for( int i = 0; i < count; i++ ){

            final TableEntry te = _processingInfoTable.getTableEntry(i);
            final String piTarget = (String)te.getIn();
            
            final String piData = (String)te.getOut();
            
            sz.processingInstruction(piTarget, piData);

        }

    }


    private void setCDataElements(OutputFormat format) {


        if( _cdataElements == null )
            return;


        
        
        final List<String> l = _cdataElements.getListOfStrings();


        // A null or empty list leaves CDATA unset on the format.
        if( l == null || l.size() < 1 )
            return;



        
        final String[] elements = l.toArray( new String[l.size()]);

    
    format.setCDataElements(elements);

    return;

  }

  private void addCommentToProlog(XMLSerializer sz) throws IOException {

    if (_comment != null) {

      sz.comment(_comment);
    }
  }

  private OutputFormat createOutputFormat(int formatType) {

      // Indenting starts off here; the switch below may turn it on.
      final OutputFormat format = new OutputFormat("xml", _encoding, false);

      // Either identifier may be null when its property was blank.
      format.setDoctype(_publicID, _systemLiteral);

    

    
    // SERIALIZE_FORMATTED turns indenting on, SERIALIZE_AS_FRAGMENT also omits the XML
    // declaration, and any other type keeps the constructor's no-indent setting.
    switch (formatType) {
      case XMLSerializer.SERIALIZE_UNFORMATTED:

        format.setIndenting(false);
        break;

      case XMLSerializer.SERIALIZE_FORMATTED:

        format.setIndenting(true);
        break;

      case XMLSerializer.SERIALIZE_AS_FRAGMENT:

        format.setIndenting(true);

        
        format.setOmitXMLDeclaration(true);
        break;

      default:
        
    }

    // CDATA elements are applied after the switch, so every format type gets them.
    setCDataElements(format);

    return format;
  }
}
