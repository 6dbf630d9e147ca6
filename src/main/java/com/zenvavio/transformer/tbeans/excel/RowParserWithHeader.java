/*
 * Row parser that also writes, and on reading skips, a header row built from the row node's
 * children. setProperties reads the row and header heights, whether an empty row follows the
 * header, and an optional row style when FormatRow is set. Reading and writing of the row itself
 * are delegated to RowParser. The RowHeaderHandler methods act only when the row node's repeat
 * count is 0, so the header sits once above the first repetition. validateConfiguration requires a
 * complex node whose children use CellParser.
 */
package com.zenvavio.transformer.tbeans.excel;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ComplexContentInterface;
import com.zenvavio.transformer.dad.ComponentDefinition;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.FormatSpecifications;
import com.zenvavio.transformer.dad.PropertyDefinitionSet;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ComplexNode;
import com.zenvavio.transformer.mom.EmulatesMomNode;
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

public class RowParserWithHeader extends ExcelParserWithProperties implements RowHeaderHandler {
	public static final String HEADER_HEIGHT = "HeaderHeight";
    /**
     * -1 leaves the header row's height as POI created it.
     */
    private float _headerHeight = -1f;
    /**
     * Stays null unless FormatRow is true. It is passed to RowParser.formatRow for every written
     * row.
     */
    private StyleHolder _rowStyle;
   /**
    * Set from HeaderEmptyRow. When true, one blank row separates the header from the data, both
    * when writing and when skipping on read.
    */
   private boolean _skipRow;
   

    

    @Override
    public PropertyDefinitionSet getDynamicPropertyDefinitions(ConfigObject owner, TBeanConfiguration configuration) {
        // Extra row-style property definitions are offered only while FormatRow is true. Null
        // means no dynamic properties.
        Boolean format = (Boolean)configuration.getPropertyValue("FormatRow");
        if (format != null && format) {
            return RowParser.dealWithDynamicProperties(configuration);
        }
        return null;
    }

    @Override
    public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) {
        DadNode dn = ComponentDefinition.getDadNode(owner);
        if (dn != null) {
            ComplexContentInterface cci = dn.dgetComplexContent(DadNode.DEFINITION_TREE);
            if (cci != null) {
                for (int i = 0; i < cci.dgetChildCount(); i++) {
                    DadNode kid = cci.dgetChild(i);
                    if (kid != null) {
                        Parser p = kid.dgetParser();
                        FormatSpecifications fs = kid.dgetFormatSpecifications();
                        // && binds tighter than ||. A child is rejected if it has format
                        // specifications but no effective parser reference, or if it has a parser
                        // that is not a CellParser. A child with neither specifications nor a
                        // parser passes.
                        if (fs != null && fs.dgetEffectiveParserReference() == null || p != null && !(p instanceof CellParser)) {
                            configuration.setReferenceUnusable("All children must have a Cell Parser. Child node " + kid.getNameAndTag() + " does not.");
                        }
                    }
                }
            } else {
                // Reached when the definition node has no complex content, meaning it is a simple
                // field.
                configuration.setReferenceUnusable("The Row Parser must be used on complex fields");
            }
        }
        // Runs even when the owner has no DadNode.
        CellParser.validateRotation(configuration, "RowRotation");
    }

    @Override
    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
        super.setProperties(owner, properties, configuration);

        // Replaces the inherited -1. The base class's setCellOptions only ever raises a row to
        // this height, never lowers it.
        _rowHeight = setDecimalProperty(configuration, HEIGHT);
        _headerHeight = setDecimalProperty(configuration,
            HEADER_HEIGHT);
        _skipRow = setBooleanProperty(configuration, "HeaderEmptyRow");
        Boolean format = (Boolean)configuration.getPropertyValue("FormatRow");
        if (format != null && format) {
            _rowStyle = new StyleHolder();
            // Row style is read through the "Row" variant of setStyleFromProperties and kept apart
            // from the cell style the superclass reads.
            _rowStyle.setStyleFromProperties("Row",configuration);
        }
    }

    @Override
    public short parse(DadNode owner, Map properties, MomNode newNode, ReadableMessageContent messageContent, boolean isOnlyValidPossibility)
            throws ReadableMessageContent.UnderflowException, CharacterCodingException, MomNodeException {
        return RowParser.parseRow(this,owner, newNode, messageContent);
    }

    @Override
    public void formatAbsent(EmulatesMomNode absentee, int repetition, int maxRepeats, DadNode dadNode, Map properties, WritableMessageContent messageContent) throws WriteMessageContentException {
        // An absent node still gets a row written. Calling format first counts it in
        // ExcelWMC.getSize.
        format(messageContent);//trigger appendage
        RowParser.formatRow(this, absentee, messageContent, _rowHeight,_rowStyle);
    }

    @Override
    public void formatBeforeChildren(DadNode owner, Map properties, ComplexNode node, WritableMessageContent messageContent) throws WriteMessageContentException {
        format(messageContent);//trigger appendage

        // Passes the same height and optional row style that formatAbsent uses, so present and
        // absent rows are formatted alike.
        RowParser.formatRow(this, node, messageContent, _rowHeight,_rowStyle);
    }

	@Override
	public int skipHeaderRow(MomNode rowNode, int rowIdx) {
		// Worked example: with rowIdx 0, the first repetition starts reading data at row 1, or at
		// row 2 when HeaderEmptyRow is set. Later repetitions keep rowIdx unchanged.
		if(rowNode.getRepeatCount() == 0){//only on the first run by the parent
			//The header resides on a single row
			if(_skipRow)
				return rowIdx+2;
			else 
				return rowIdx+1;
		}
		return rowIdx;
	}
	@Override
	public void formatHeader(EmulatesMomNode rowNode, Sheet sheet, WritableMessageContent messageContent) {
		if(rowNode.getRepeatCount() == 0){
			// writeOutHeader appends the header at the next physical row and records that index as
			// the header row.
			Row r = writeOutHeader(rowNode,sheet,messageContent);
			// The header height is applied directly, unlike data rows, where setCellOptions only
			// grows the height.
			if(r != null && _headerHeight != -1)
				r.setHeightInPoints(_headerHeight);

			// The header row is recorded again after the empty row is created, so it stays the
			// recorded header.
			if(_skipRow){
				//Need to pre-empt the gap for the tag
				int index = sheet.getPhysicalNumberOfRows();
				// Appending an empty row here pushes the data one row lower. This matches the +2
				// step in skipHeaderRow.
				sheet.createRow(index);

				ExcelItemRecorder rec = getMessageContent(messageContent);
				if(r != null)
					rec.setHeaderRow(r.getRowNum());
			}
		}
	}

}
