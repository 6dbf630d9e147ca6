package com.zenvavio.transformer.tbeans.excel;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ComplexContentInterface;
import com.zenvavio.transformer.dad.ComponentDefinition;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.FormatSpecifications;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ComplexNode;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.WritableMessageContent;
import com.zenvavio.transformer.mom.WriteMessageContentException;
import com.zenvavio.transformer.tbeans.Parser;

import java.nio.charset.CharacterCodingException;
import java.util.Map;

import org.apache.poi.ss.usermodel.Workbook;

/**
 * The WorkbookParser controls the entire workbook of an Excel spreadsheet. The entire workbook is
 * represented by a single complex node. Each sheet represents a separate sub node, which must use
 * the SheetParser. The parser only handles the top level node, the workbook, and delegates all
 * work on sheets to the SheetParser.
 * <p>
 * The only property handled by the WorkbookParser is that which specifies the format of the
 * workbook:
 * <li>UseOOXMLFormat (Boolean). Defaults to false, indicating that the workbook will be in the 
 * .xls, or HSSF format. True causes the use of workbooks in .xlsx, or XSSF, 
 * format.</li>
 */
public class WorkbookParser extends ExcelParser {

  /**
   * The name of the property UseOOXMLFormat
   */
  public static final String USE_OOXML = "UseOOXMLFormat";
  
  private boolean _useOoXml = false;
  
  /**
   * Validates the configuration. Mandatory configuration requirements are
   * <ol>
   * <li>Must be used on a complex node.</li>
   * <li>All the children must have a Sheet Parser.</li>
   * </ol>
   * @param owner the DadNode or FieldExtendedType which owns the parser object
   * @param configuration the TBeanConfiguration containing properties & references to be verified 
   */
  @SuppressWarnings("preview")
  public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) {
    DadNode dn = ComponentDefinition.getDadNode(owner);
    if (dn != null) {
      ComplexContentInterface cci = dn.dgetComplexContent(DadNode.DEFINITION_TREE);
      if (cci != null) {
        for (int i = 0; i < cci.dgetChildCount(); i++) {
          DadNode kid = cci.dgetChild(i);
          if (kid != null) {
            FormatSpecifications fs = kid.dgetFormatSpecifications();
            Parser p = kid.dgetParser();
            // Same rule as SheetParser with SheetParser as the required child parser. Each
            // offending child is reported separately.
            if ((fs != null && fs.dgetEffectiveParserReference() == null) || 
                (p != null && !(p instanceof SheetParser))) {
              configuration.setReferenceUnusable("All children must have a Sheet Parser. Child node " 
                  + kid.getNameAndTag() + " does not.");
            }
          }
        }
      } else {
        configuration.setReferenceUnusable("The Workbook Parser must be used on complex fields");
      }
    }
  }
  
  
  /**
   * Sets the parser properties which are
   * <li>UseOOXMLFormat
   * @param owner the DadNode or FieldExtendedType which owns the parser object
   * @param properties a Map containing the parser properties
   * @param configuration the TBeanConfiguration containing properties & references to be set
   */
  @SuppressWarnings("preview")
  public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
    // When UseOOXMLFormat is absent, the value read is false and the HSSF format is kept.
    _useOoXml = ExcelParser.setBooleanProperty(configuration, USE_OOXML);
  }


  /**
   * Sets up this node and checks that there is a Workbook which has the potential to give birth 
   * to child nodes. 
   */
  @SuppressWarnings("preview")
  public short parse(DadNode owner, Map properties, MomNode newNode, 
      ReadableMessageContent messageContent, boolean isOnlyValidPossibility)
      throws ReadableMessageContent.UnderflowException, CharacterCodingException, MomNodeException {
    // The workbook type must be set before getWorkbook, since it decides whether the content is
    // read as HSSF or XSSF.
    setWorkbookType(messageContent, _useOoXml);
    Workbook wb = getWorkbook(messageContent);
    // A missing workbook returns 2 and no node is recorded. Otherwise the node is found without a
    // byte extent and the sheet children read from the shared workbook.
    if (wb != null) {
      newNode.foundByParser(-1, messageContent.getPosition(), -1);
      return PRESENT;
    }
    return ABSENT;
  }
  
  
  
  /**
   * Tidies up after the children by moving the position to the end of the message content
   */
  @SuppressWarnings("preview")
  public void parseAfterChildren(DadNode owner, Map properties, MomNode newNode,
      ReadableMessageContent messageContent, boolean isOnlyValidPossibility) 
      throws MomNodeException, CharacterCodingException {
    // The children consume sheets, not bytes, so the position is moved to the limit to mark the
    // whole content as used.
    messageContent.setPosition(messageContent.getLimit());
  }
  
  
  
  /**
   * Formatting is very simple once we have established the workbook type. We do not need to do any 
   * further formatting at the top level because we have nothing in our complex field cell
   */
  @SuppressWarnings("preview")
  public void formatBeforeChildren(DadNode owner, Map properties, ComplexNode node,
      WritableMessageContent messageContent) throws WriteMessageContentException {
    // This must run before any SheetParser child calls createSheet, so that the sheets are created
    // in the workbook format chosen here.
    setWorkbookType(messageContent, _useOoXml);
  }


  
}
