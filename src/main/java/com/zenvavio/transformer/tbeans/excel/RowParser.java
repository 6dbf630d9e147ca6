/*
 * Reads and writes spreadsheet rows for a message tree, using Apache POI sheets recorded against
 * ancestor nodes. When parsing, parseRow finds the enclosing Sheet, checks that enough rows remain
 * for the later sibling definitions, skips any header through the RowHeaderHandler, and takes the
 * next row unless every cell in it is blank. When formatting, formatRow lets the handler write a
 * header, appends a new row, and applies an optional height and a row style. That style is cached
 * per workbook in a static map shared by every instance. A FormatRow flag enables both the extra
 * style properties offered at configuration time and the StyleHolder that setProperties builds.
 */
package com.zenvavio.transformer.tbeans.excel;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ComplexContentInterface;
import com.zenvavio.transformer.dad.ComponentDefinition;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.FormatSpecifications;
import com.zenvavio.transformer.dad.PropertyDefinitionSet;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.TBeanInfo;
import com.zenvavio.transformer.mom.ComplexNode;
import com.zenvavio.transformer.mom.EmulatesMomNode;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.WritableMessageContent;
import com.zenvavio.transformer.mom.WriteMessageContentException;
import com.zenvavio.transformer.tbeans.Parser;
import com.zenvavio.transformer.util.XMLSerializer;

import java.io.StringWriter;
import java.nio.charset.CharacterCodingException;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements a row parser to parse rows from a spreadsheet
 * @see CellParser
 */
public class RowParser extends ExcelParser implements RowHeaderHandler {

    /**
     * Used only to log failures while rebuilding the property definitions in createProperties.
     */
    private static final Logger LOG = LoggerFactory.getLogger(RowParser.class);
    /**
     * Row height in points, read by setProperties into _height and passed to formatRow.
     */
    public static final String PROPERTY_NAME_HEIGHT = "Height";
    /**
     * Boolean switch: only when it is true are the row style properties added to the configuration
     * and a StyleHolder built for formatting.
     */
    public static final String PROPERTY_NAME_FORMAT_ROW = "FormatRow";

    /**
     * XML for the optional style properties, ending with the closing NDS tag because
     * createProperties swaps it in for the serialized set's own closing tag. Every property name
     * starts with "Row", the same prefix setProperties passes to setStyleFromProperties, and
     * RowRotation is the name validateConfiguration checks.
     */
    private static final String DYNAMIC_PROPERTIES =
            "<PropertyDefinition name=\"RowHorizontalAlignment\" type=\"enum\" optional=\"true\">\n" +
            "        <Description>How to align the data within the cell horizontally.</Description>\n" +
            "        <MetaProperty name=\"EnumType\" type=\"javaClass\">\n" +
            "            <Value>org.apache.poi.ss.usermodel.HorizontalAlignment</Value>\n" +
            "        </MetaProperty>\n" +
            "        <MetaProperty name=\"Label\" type=\"string\">\n" +
            "            <Value>Horizontal Alignment</Value>\n" +
            "        </MetaProperty>\n" +
            "    </PropertyDefinition>\n" +
            "    <PropertyDefinition name=\"RowVerticalAlignment\" type=\"enum\" optional=\"true\">\n" +
            "        <Description>How to align the data within the cell vertically.</Description>\n" +
            "        <MetaProperty name=\"EnumType\" type=\"javaClass\">\n" +
            "            <Value>org.apache.poi.ss.usermodel.VerticalAlignment</Value>\n" +
            "        </MetaProperty>\n" +
            "        <MetaProperty name=\"Label\" type=\"string\">\n" +
            "            <Value>Vertical Alignment</Value>\n" +
            "        </MetaProperty>\n" +
            "    </PropertyDefinition>\n" +
            "    <PropertyDefinition name=\"RowFontColor\" type=\"enum\" optional=\"true\">\n" +
            "        <Description>The foreground colour of the text in the cell</Description>\n" +
            "        <MetaProperty name=\"Label\" type=\"string\">\n" +
            "            <Value>Font Colour</Value>\n" +
            "        </MetaProperty>\n" +
            "        <MetaProperty name=\"EnumType\" type=\"javaClass\">\n" +
            "            <Value>com.zenvavio.transformer.tbeans.excel.IndexedColors</Value>\n" +
            "        </MetaProperty>\n" +
            "    </PropertyDefinition>\n" +
            "    <PropertyDefinition name=\"RowFontSize\" type=\"integer\" optional=\"true\">\n" +
            "        <Description>The point size of the font in the cell</Description>\n" +
            "        <MetaProperty name=\"Label\" type=\"string\">\n" +
            "            <Value>Font Size</Value>\n" +
            "        </MetaProperty>\n" +
            "    </PropertyDefinition>\n" +
            "    <PropertyDefinition name=\"RowBoldFontStyle\" type=\"boolean\" optional=\"true\">\n" +
            "        <Description>Bold or Normal</Description>\n" +
            "        <MetaProperty name=\"Label\" type=\"string\">\n" +
            "            <Value>Bold Font Style</Value>\n" +
            "        </MetaProperty>\n" +
            "        <MetaProperty name=\"DefaultValue\" type=\"boolean\">\n" +
            "            <Value>false</Value>\n" +
            "        </MetaProperty>\n" +
            "    </PropertyDefinition>\n" +
            "    <PropertyDefinition name=\"RowItalicFontStyle\" type=\"boolean\" optional=\"true\">\n" +
            "        <Description>Should the text be in italics</Description>\n" +
            "        <MetaProperty name=\"Label\" type=\"string\">\n" +
            "            <Value>Italic Font Style</Value>\n" +
            "        </MetaProperty>\n" +
            "        <MetaProperty name=\"DefaultValue\" type=\"boolean\">\n" +
            "            <Value>false</Value>\n" +
            "        </MetaProperty>\n" +
            "    </PropertyDefinition>\n" +
            "    <PropertyDefinition name=\"RowUnderline\" type=\"boolean\" optional=\"true\">\n" +
            "        <Description>Should the text be underlined</Description>\n" +
            "        <MetaProperty name=\"DefaultValue\" type=\"boolean\">\n" +
            "            <Value>false</Value>\n" +
            "        </MetaProperty>\n" +
            "        <MetaProperty name=\"Label\" type=\"string\">\n" +
            "            <Value>Underline</Value>\n" +
            "        </MetaProperty>\n" +
            "    </PropertyDefinition>\n" +
            "    <PropertyDefinition name=\"RowFontName\" type=\"string\" optional=\"true\">\n" +
            "        <Description>The Font family name e.g. Arial</Description>\n" +
            "        <MetaProperty name=\"Label\" type=\"string\">\n" +
            "            <Value>Font Name</Value>\n" +
            "        </MetaProperty>\n" +
            "    </PropertyDefinition>\n" +
            "    <PropertyDefinition name=\"RowBackgroundColor\" type=\"enum\" optional=\"true\">\n" +
            "        <Description>The Filled Background Colour</Description>\n" +
            "        <MetaProperty name=\"EnumType\" type=\"javaClass\">\n" +
            "            <Value>com.zenvavio.transformer.tbeans.excel.IndexedColors</Value>\n" +
            "        </MetaProperty>\n" +
            "        <MetaProperty name=\"Label\" type=\"string\">\n" +
            "            <Value>Background Colour</Value>\n" +
            "        </MetaProperty>\n" +
            "    </PropertyDefinition>\n" +
            "    <PropertyDefinition name=\"RowTopBorder\" type=\"enum\" optional=\"true\">\n" +
            "        <Description>The top border style of the cell.</Description>\n" +
            "        <MetaProperty name=\"EnumType\" type=\"javaClass\">\n" +
            "            <Value>org.apache.poi.ss.usermodel.BorderStyle</Value>\n" +
            "        </MetaProperty>\n" +
            "        <MetaProperty name=\"Label\" type=\"string\">\n" +
            "            <Value>Top Border</Value>\n" +
            "        </MetaProperty>\n" +
            "    </PropertyDefinition>\n" +
            "    <PropertyDefinition name=\"RowLeftBorder\" type=\"enum\" optional=\"true\">\n" +
            "        <Description>The left border style of the cell.</Description>\n" +
            "        <MetaProperty name=\"EnumType\" type=\"javaClass\">\n" +
            "            <Value>org.apache.poi.ss.usermodel.BorderStyle</Value>\n" +
            "        </MetaProperty>\n" +
            "        <MetaProperty name=\"Label\" type=\"string\">\n" +
            "            <Value>Left Border</Value>\n" +
            "        </MetaProperty>\n" +
            "    </PropertyDefinition>\n" +
            "    <PropertyDefinition name=\"RowBottomBorder\" type=\"enum\" optional=\"true\">\n" +
            "        <Description>The bottom border style of the cell.</Description>\n" +
            "        <MetaProperty name=\"EnumType\" type=\"javaClass\">\n" +
            "            <Value>org.apache.poi.ss.usermodel.BorderStyle</Value>\n" +
            "        </MetaProperty>\n" +
            "        <MetaProperty name=\"Label\" type=\"string\">\n" +
            "            <Value>Bottom Border</Value>\n" +
            "        </MetaProperty>\n" +
            "    </PropertyDefinition>\n" +
            "    <PropertyDefinition name=\"RowRightBorder\" type=\"enum\" optional=\"true\">\n" +
            "        <Description>The right border style of the cell.</Description>\n" +
            "        <MetaProperty name=\"EnumType\" type=\"javaClass\">\n" +
            "            <Value>org.apache.poi.ss.usermodel.BorderStyle</Value>\n" +
            "        </MetaProperty>\n" +
            "        <MetaProperty name=\"Label\" type=\"string\">\n" +
            "            <Value>Right Border</Value>\n" +
            "        </MetaProperty>\n" +
            "    </PropertyDefinition>\n" +
            "    <PropertyDefinition name=\"RowBorderColor\" type=\"enum\" optional=\"true\">\n" +
            "        <Description>The colour of all of the borders</Description>\n" +
            "        <MetaProperty name=\"EnumType\" type=\"javaClass\">\n" +
            "            <Value>com.zenvavio.transformer.tbeans.excel.IndexedColors</Value>\n" +
            "        </MetaProperty>\n" +
            "        <MetaProperty name=\"Label\" type=\"string\">\n" +
            "            <Value>Border Colour</Value>\n" +
            "        </MetaProperty>\n" +
            "    </PropertyDefinition>\n" +
            "    <PropertyDefinition name=\"RowWrapText\" type=\"boolean\" optional=\"true\">\n" +
            "        <Description>Should the text in the cell be wrapped over multiple lines</Description>\n" +
            "        <MetaProperty name=\"Label\" type=\"string\">\n" +
            "            <Value>Wrap Text</Value>\n" +
            "        </MetaProperty>\n" +
            "        <MetaProperty name=\"DefaultValue\" type=\"boolean\">\n" +
            "            <Value>false</Value>\n" +
            "        </MetaProperty>\n" +
            "    </PropertyDefinition>\n" +
            "    <PropertyDefinition name=\"RowRotation\" type=\"integer\" optional=\"true\">\n" +
            "        <Description>Should the text in the cell be rotated (values between -90 and 90 are allowed)</Description>\n" +
            "        <MetaProperty name=\"ToolTip\" type=\"string\">\n" +
            "            <Value>Rotate the text by the specified number of degrees, allowed values between -90 and 90</Value>\n" +
            "        </MetaProperty>\n" +
            "        <MetaProperty name=\"Label\" type=\"string\">\n" +
            "            <Value>Rotation</Value>\n" +
            "        </MetaProperty>\n" +
            "    </PropertyDefinition>\n" +
            "    <PropertyDefinition name=\"RowIndentation\" type=\"integer\" optional=\"true\">\n" +
            "        <Description>The number of spaces that the text in the cell should be indented</Description>\n" +
            "        <MetaProperty name=\"ToolTip\" type=\"string\">\n" +
            "            <Value>Indent the text by the specified number of spaces</Value>\n" +
            "        </MetaProperty>\n" +
            "        <MetaProperty name=\"Label\" type=\"string\">\n" +
            "            <Value>Indentation</Value>\n" +
            "        </MetaProperty>\n" +
            "    </PropertyDefinition>\n" +
            "</NDS>";

    /**
     * -1 is the value formatRow treats as no explicit height, so the row keeps the sheet's
     * default.
     */
    private float _height=-1f;
    /**
     * Stays null unless FormatRow was true when setProperties ran; a null holder makes formatRow
     * leave the row style unset.
     */
    private StyleHolder _rowStyle;

    // Index of the row cell style already created for each holder in each workbook.
    private static final Map<Workbook, Map<StyleHolder, Integer>> ROW_STYLE_INDEXES = new WeakHashMap<Workbook, Map<StyleHolder, Integer>>();

    /**
     * Returns one shared CellStyle per holder per workbook, so rows formatted with the same holder
     * do not each add a style to the workbook. For example, the first call for a holder creates a
     * style, say at index 5, and records 5; later calls for that workbook and holder return
     * getCellStyleAt(5). The method is synchronized because the static map is shared by all parser
     * instances. Both maps hold their keys weakly, and holders are matched through their equals
     * and hashCode.
     */
    private static synchronized CellStyle getRowStyle(Workbook workbook, StyleHolder holder) {
        Map<StyleHolder, Integer> styles = ROW_STYLE_INDEXES.get(workbook);
        // A workbook seen for the first time gets its own inner map.
        if (styles == null) {
            styles = new WeakHashMap<StyleHolder, Integer>();
            ROW_STYLE_INDEXES.put(workbook, styles);
        }
        // The index is cached rather than the CellStyle, and it is resolved against the workbook
        // on each hit.
        Integer styleIndex = styles.get(holder);
        if (styleIndex != null) {
            return workbook.getCellStyleAt(styleIndex);
        }
        // On a miss, the holder's font is obtained before its settings are applied, and that font
        // is then set on the new style.
        CellStyle cellStyle = workbook.createCellStyle();
        Font font = holder.getOrCreateFont(workbook, cellStyle);

        holder.adjustCellStyle(cellStyle);
        cellStyle.setFont(font);
        // Caching the index after the style is complete means later callers never see a partly
        // built style.
        styles.put(holder, Integer.valueOf(cellStyle.getIndex()));
        return cellStyle;
    }

    @Override
    public PropertyDefinitionSet getDynamicPropertyDefinitions(ConfigObject owner, TBeanConfiguration configuration) {
        // An unset (null) or false FormatRow gives null, and the configuration then offers no row
        // style properties.
        Boolean format = (Boolean) configuration.getPropertyValue(PROPERTY_NAME_FORMAT_ROW);

        if (format != null && format){
            return dealWithDynamicProperties(configuration);
        }
        return null;
    }

    @Override
    public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) {
        DadNode ownerNode = ComponentDefinition.getDadNode(owner);

        if (ownerNode != null) {
            ComplexContentInterface children = ownerNode.dgetComplexContent(DadNode.DEFINITION_TREE);
            if (children != null){
                // Every non-null child of the definition tree is checked, so one bad child is
                // enough to fail the whole row.
                for (int i=0; i<children.dgetChildCount();i++){
                    DadNode kid = children.dgetChild(i);

                    if (kid != null){
                        FormatSpecifications formats = kid.dgetFormatSpecifications();
                        Parser parser = kid.dgetParser();

                        // fails if there is no parser specified on the format children specs, or no parser found as a sub node
                        if ((formats != null && formats.dgetEffectiveParserReference() == null) || (parser != null && !(parser instanceof CellParser))){
                            configuration.setReferenceUnusable("All children must have a Cell Parser. Child node " + kid.getNameAndTag() + " does not.");
                        }
                    }
                }
            } else {
                configuration.setReferenceUnusable("The Row Parser must be used on complex fields");
            }
        }

        // Validates the RowRotation value declared in DYNAMIC_PROPERTIES, using the same helper
        // that checks cell rotation.
        CellParser.validateRotation(configuration, "RowRotation");
    }

    /**
     * Create the current dynamic properties list for a given configuration
     * @param config The configuration
     * @return The Property Definition Set which contains all of the configured properties plus the static and dynamic ones
     */
    public static PropertyDefinitionSet dealWithDynamicProperties(TBeanConfiguration config) {
        // The reference's object is the row parser's base property set.
        PropertyDefinitionSet baseDefinitionSet = (TBeanInfo) config.getReference().getObject();

        // Works on a copy so the base definitions are not extended; the copy takes the base set's
        // project.
        PropertyDefinitionSet newDefinitionSet = (PropertyDefinitionSet)baseDefinitionSet.cloneSelf();
        newDefinitionSet.setProject(baseDefinitionSet.getProject());

        createProperties(config, newDefinitionSet);

        return newDefinitionSet;
    }

    /**
     * Adds the row style definitions by round-tripping the set through XML: it serializes the set
     * under an NDS root, substitutes DYNAMIC_PROPERTIES for the closing tag, and reloads the
     * result into the same object. Any exception is logged rather than thrown, so the caller still
     * returns the set in whatever state the failure left it.
     */
    private static void createProperties(TBeanConfiguration config, PropertyDefinitionSet newDefinitionSet) {
        try {
            XMLSerializer serializer = new XMLSerializer(XMLSerializer.SERIALIZE_FORMATTED);
            StringWriter writer = new StringWriter();

            serializer.setOutputCharStream(writer);
            serializer.startDocument();
            // The root name here must match the NDS tag that the replace below looks for and that
            // setFromXML reads back.
            newDefinitionSet.encodeAsXML("NDS", serializer);
            serializer.endDocument();

            String xml = writer.toString();

            // append the row style definitions before the closing tag
            xml = xml.replace("</NDS>", DYNAMIC_PROPERTIES);

            // Reloading replaces the set's contents with the original definitions followed by the
            // row style ones.
            newDefinitionSet.setFromXML("NDS", xml);
        } catch (Exception e) {
            LOG.error("Exception raised!", e);
        }
    }

    @Override
    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
        // Inherited properties are applied first, then the row height is read.
        super.setProperties(owner, properties, configuration);
        _height = setDecimalProperty(configuration, PROPERTY_NAME_HEIGHT);

        Boolean format = (Boolean) configuration.getPropertyValue(PROPERTY_NAME_FORMAT_ROW);

        if (format != null && format) {
            // A new holder is built on each call, so style changes in the configuration take
            // effect; its identity and equality also decide which cached workbook style
            // getRowStyle reuses.
            _rowStyle = new StyleHolder();
            _rowStyle.setStyleFromProperties("Row", configuration);
        }
    }

    @Override
    public short parse(DadNode owner, Map properties, MomNode newNode, ReadableMessageContent messageContent, boolean isOnlyValidPossibility) throws ReadableMessageContent.UnderflowException, CharacterCodingException, MomNodeException {
        // Passes itself as the header handler, so no header rows are skipped.
        return parseRow(this, owner, newNode, messageContent);
    }

    /**
     * Implements Row Parsing.
     * If the row does not have a parent sheet, then an error occurs
     * The RowHeaderHandler interface handles parsing of the setup of the Row.
     * @param rhh        The Row Header Handler to deal with differences in parsing the row setup
     * @param owner      The DadNode of the row
     * @param newNode    The Mom Node of the row
     * @param messageContent      The ExcelMessageContent
     * @return 0 if a row is found, 2 if there are not enough rows left for the following siblings
     * or the row is blank
     * @throws ReadableMessageContent.UnderflowException Underflow
     * @throws MomNodeException if the row has no parent sheet
     */
    static short parseRow(RowHeaderHandler rhh, DadNode owner, MomNode newNode, ReadableMessageContent messageContent) throws ReadableMessageContent.UnderflowException, MomNodeException {
        // Reads the next row for newNode from the row pointer the message content keeps for each
        // sheet.
        ComplexNode parent = newNode.getParent();
        // The sheet is found by walking up from the parent node, so rows can sit at any depth
        // below their sheet.
        Sheet sheet = findSheet(getMessageContent(messageContent), parent);
        if (sheet == null) {
            throw new ParseException("A Row does not have a parent Sheet", null);
        }
        // One row is reserved for each later sibling definition. For example, with last row number
        // 9 (count 10) and 2 following siblings, a pointer at 8 gives 8 + 2 >= 10 and the row is
        // absent, while a pointer at 7 gives 9 and parsing goes on.
        int followingSiblings = numberOfFollowingSiblings(newNode, owner);
        // The message content must be an ExcelRMC, which holds the per-sheet row pointer.
        ExcelRMC rowContent = (ExcelRMC) messageContent;
        int index = rowContent.getCurrentRowPointer(sheet);
        int count = sheet.getLastRowNum() + 1;

        if (index + followingSiblings >= count) {
            return ABSENT;
        }
        // Any header skipping happens after the remaining-rows check, so skipped rows are not
        // counted against the siblings.
        index = rhh.skipHeaderRow(newNode, index);
        Row row = sheet.getRow(index);
        if (!rowHasAllBlankCells(row, owner)) {
            // The row is recorded against newNode before the pointer moves, and the pointer
            // advances only on success.
            addExcelItem(messageContent, newNode, row);
            index++;
            rowContent.setRowPointer(sheet, index);

            newNode.foundByParser(-1, messageContent.getPosition(), -1);
            return PRESENT;
        } else {
            // A blank row is reported absent and the pointer is not advanced, so the next sibling
            // definition is tried against the same row.
            return ABSENT;
        }

    }

    /**
     * Does the row consist of all blank cells.
     * If there are no cells configured in the row, then it is deemed not to have all cells blank (to stop endless loops on empty lines)
     * @param row The Row
     * @param owner The DadNode of the row - used to derive how many cells are configured
     * @return true if all cells are blank, false otherwise or if there are no cells configured
     */
    private static boolean rowHasAllBlankCells(Row row, DadNode owner) {
        // A definition with no children never counts as blank; a missing row always counts as
        // blank.
        ComplexContentInterface children = owner.dgetComplexContent(DadNode.RUNTIME_TREE);
        if (children.dgetChildCount() == 0) {
            return false;
        } else if (row == null) {
            return true;
        } else {
            // POI gives one past the last cell index, or -1 for a row with no cells; with -1 the
            // loop runs zero times and the row still counts as blank.
            int count = row.getLastCellNum();
            if (count == 0) {
                return true;
            } else {
                for (int i = 0; i < count; i++) {
                    Cell cell = row.getCell(i);

                    // Gaps with no cell object are skipped, and any cell whose type is not BLANK,
                    // including one holding empty text, marks the row as having content.
                    if (cell != null) {
                        CellType cellType = cell.getCellType();
                        if (cellType != CellType.BLANK) {
                            return false;
                        }
                    }
                }
                return true;
            }
        }
    }

    /**
     * Counts the definitions after ownerNode in the parent's content type. For example, with 4
     * children and the owner at index 1, this gives 4 - 1 - 1 = 2.
     */
    private static int numberOfFollowingSiblings(MomNode node, DadNode ownerNode) {
        ComplexNode parent = node.getParent();
        ComplexContentInterface children = parent.getComplexContentType();
        int index = children.dgetIndexOfChild(ownerNode);
        int count = children.dgetChildCount();
        return count - index - 1;
    }

    @Override
    public void formatAbsent(EmulatesMomNode absentee, int repetition, int maxRepeats, DadNode dadNode, Map properties, WritableMessageContent messageContent) throws WriteMessageContentException {
        // Absent rows are still written as empty rows with the configured height and style, so the
        // sheet's layout keeps a place for them.
        format(messageContent);
        formatRow(this, absentee, messageContent, _height, _rowStyle);
    }

    @Override
    public void formatBeforeChildren(DadNode owner, Map properties, ComplexNode node, WritableMessageContent messageContent) throws WriteMessageContentException {
        // The row is created before its children are formatted, so cell formatting below can find
        // it through the item recorder.
        format(messageContent);
        formatRow(this, node, messageContent, _height, _rowStyle);
    }

    /**
     * This method formats/creates a Row in the parent Sheet.
     * An error occurs if no parent Sheet is found.
     *
     * @param rhh         The RowHeaderHandler  deal with the specifics of setting up of the row.
     * @param node        The owner node which links to the row DadNode
     * @param messageContent     The ExcelMessageContent
     * @param rowHeight   The height of the row - may be -1, still formatted
     * @param holder      The row style, or null
     */
    static void formatRow(RowHeaderHandler rhh, EmulatesMomNode node, WritableMessageContent messageContent, float rowHeight, StyleHolder holder) {
        // Note this may actually be the absent node
        ComplexNode par = (ComplexNode) node.getParent();
        // Unlike parsing, a missing sheet here raises an unchecked RuntimeException.
        Sheet sheet = findSheet(getMessageContent(messageContent), par);

        if (sheet == null) {
            throw new RuntimeException("A Row does not have a parent Sheet");
        }
        // The header is written before the data row is created, so any header rows come first in
        // the sheet.
        rhh.formatHeader(node, sheet, messageContent);
        // The count of physical rows becomes the new row's index: with rows 0, 1 and 2 present,
        // the new row goes at 3. This places it after the others only while rows run unbroken from
        // 0.
        int index = sheet.getPhysicalNumberOfRows();
        Row row = sheet.createRow(index);
        // Exact comparison with the -1 value that _height uses for "no height".
        if (rowHeight != -1) {
            row.setHeightInPoints(rowHeight);
        }
        if (holder != null) {
            Workbook workbook = sheet.getWorkbook();
            // Formatted rows share one cell style per holder in the workbook, built from the
            // holder's settings and font.
            CellStyle cellStyle = getRowStyle(workbook, holder);
            row.setRowStyle(cellStyle);
        }
        // Records the row against the node in the same recorder that findSheet searches for
        // sheets.
        addExcelItem(messageContent, node, row);
    }

    /**
     * Find the parent Sheet
     *
     * @param itemRecorder The ExcelItemRecorder.
     * @param node         The mom node to start from
     * @return The Sheet the row belongs to or null if none
     */
    private static Sheet findSheet(ExcelItemRecorder itemRecorder, ComplexNode node) {
        // Checks the starting node first, then each ancestor in turn, and returns the nearest
        // recorded Sheet; it returns null when the chain ends or the starting node is null.
        Sheet sheet = null;
        ComplexNode par = node;
        while (par != null) {
            Object item = itemRecorder.getExcelItem(par);
            if (item instanceof Sheet) {
                sheet = (Sheet) item;
                break;
            } else {
                par = par.getParent();
            }
        }
        return sheet;
    }

    /**
     * Base implementation of skipping; no header rows are skipped.
     * @param rowNode The rowNode
     * @param rowIdx The row index  - may be the same to start with as in the file
     * @return The adjusted row index
     */
    @Override
    public int skipHeaderRow(MomNode rowNode, int rowIdx) {
        return rowIdx;
    }

    /**
     * Writes no header, so formatRow appends the data row straight after the existing rows.
     */
    @Override
    public void formatHeader(EmulatesMomNode rowNode, Sheet sheet, WritableMessageContent messageContent) {

    }

}
