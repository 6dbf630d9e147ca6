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

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * The SheetParser controls properties of the individual Sheets of an Excel workbook. This parser
 * requires that the children each have a RowHeaderHandler and is only valid on complex 
 * nodes. Each sheet turns into an individual MOM node.
 * <p>
 * The basic properties handled here are
 * <ul>
 * <li>SheetName. (String) allows the name of the sheet to be overriden. If it is not present or if
 * it is null, then the name of the node is used as the sheetname. If the node is designated as being
 * repeating then the repeat number is appended to the name.</li>
 * <li>Filtering (Boolean) sets auto-filtering on the rows of the sheet.</li>
 * </ul>
 */
public class SheetParser extends ExcelParser {
  
  
  /**
   * The name of the property SheetName
   */
  public static final String PROPERTY_NAME_SHEET_NAME = "SheetName";
  
  /**
   * The name of the property Filtering
   */
  public static final String PROPERTY_NAME_FILTERING = "Filtering";
  
  private boolean _filtering = false;

  /**
   * Validates the configuration. Mandatory configuration requirements are
   * <ol>
   * <li>Must be used on a complex node.</li>
   * <li>All the children must have a Row Parser.</li>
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
            // A child fails if its effective parser reference is missing or its parser is not a
            // RowHeaderHandler. Every failing child is reported, not just the first.
            if ((fs != null && fs.dgetEffectiveParserReference() == null) || 
                (p != null && !(p instanceof RowHeaderHandler))) {
              configuration.setReferenceUnusable("All children must have a Row Parser. Child node " 
                  + kid.getNameAndTag() + " does not.");
            }
          }
        }
      } else {
        // A node without complex content cannot hold sheet rows.
        configuration.setReferenceUnusable("The Sheet Parser must be used on complex fields");
      }
    }
  }
  
  
  /**
   * Sets the parser properties which are
   * <li>Filtering - whether to apply filtering.
   * @param owner the DadNode or FieldExtendedType which owns the parser object
   * @param properties a Map containing the parser properties
   * @param configuration the TBeanConfiguration containing properties & references to be set
   */
  @SuppressWarnings("preview")
  public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
    // Only Filtering is read. SheetName is looked up from the properties map at format time
    // instead.
    _filtering = ExcelParser.setBooleanProperty(configuration, PROPERTY_NAME_FILTERING);
  }




  /**
   * Reads the next sheet from the workbook. 
   * This is called for each node which is using this parser. 
   * Each node represents a new sheet.
   */
  @SuppressWarnings("preview")
  public short parse(DadNode owner, Map properties, MomNode newNode, 
      ReadableMessageContent messageContent, boolean isOnlyValidPossibility)
      throws ReadableMessageContent.UnderflowException, CharacterCodingException, MomNodeException {
    Workbook wb = getWorkbook(messageContent);
    ExcelRMC rmc = (ExcelRMC) messageContent;
    // The sheet pointer lives in the message content and is shared by sibling nodes. Each
    // successful parse consumes exactly one sheet, in workbook order.
    int index = rmc.getCurrentSheetPointer();
    if (index < wb.getNumberOfSheets()) {
      Sheet sheet = wb.getSheetAt(index);
      if (sheet != null) {
        index++;
        // The pointer advances only when a sheet is actually taken. If there is no sheet, the
        // pointer stays put and 2 is returned.
        rmc.setSheetPointer(index);
        addExcelItem(messageContent, newNode, sheet);
        // Sheets have no byte extent in the content, so the position is recorded without start or
        // length values.
        newNode.foundByParser(-1, messageContent.getPosition(), -1);
        return PRESENT;
      }
    } 
    return ABSENT;
  }
  
  
  
  /**
   * Formats an individual sheet. Finds the correct name for the sheet, defaulting to node name 
   * if not set in a property. Puts this sheet in the message content for the complex MOM node to
   * pick up for its formatting.
   */
  @SuppressWarnings("preview")
  public void formatBeforeChildren(DadNode owner, Map properties, ComplexNode node, 
      WritableMessageContent messageContent) throws WriteMessageContentException {
    format(messageContent);
    Workbook workbook = getWorkbook(messageContent);
    String sheetName = owner.getName().toString();
    String sn = (String) properties.get(PROPERTY_NAME_SHEET_NAME);
    if (sn != null) {
      sheetName = sn;
    }
    // Repeating nodes get the repeat count appended, for example Data with repeat 3 becomes Data3,
    // which keeps the names of repeated sheets distinct.
    if (owner.getMaxOccurs().isRepeating()) {
      sheetName += node.getRepeatCount();
    }
    // The name must be unique within the workbook. A SheetName property on a non-repeating node
    // used twice would give a duplicate.
    Sheet sheet = workbook.createSheet(sheetName);
    // The sheet is registered against the node so that children and formatAfterChildren can look
    // it up again.
    addExcelItem(messageContent, node, sheet);
  }



  /**
   * Applies any AutoFiltering requested to the sheet 
   * after its children have been formatted.
   */
  @SuppressWarnings("preview")
  public void formatAfterChildren(DadNode owner, Map properties, ComplexNode node, WritableMessageContent messageContent)
      throws WriteMessageContentException {
    Sheet sheet = (Sheet) getExcelItem(messageContent, node);
    // Filtering runs after the children so that the last row number reflects every row they wrote.
    if (sheet != null && _filtering) {
      Row first = getHeaderRow(sheet, messageContent);
      int lastRow = sheet.getLastRowNum();
      if (first != null) {
        // getLastCellNum is one past the last cell, so 5 cells give a filter over columns 0 to 4.
        int cellCount = first.getLastCellNum();
        sheet.setAutoFilter(new CellRangeAddress(first.getRowNum(), lastRow, 0, cellCount - 1));
      }
    }
  }






  private Row getHeaderRow(Sheet sheet, WritableMessageContent messageContent) {
    ExcelItemRecorder rec = getMessageContent(messageContent);
    int row = rec.getHeaderRow();
    // -1 means no header row was recorded, and then no filter is applied.
    if (row != -1) {
      return sheet.getRow(row);
    }
    return null;
  }
  
}
