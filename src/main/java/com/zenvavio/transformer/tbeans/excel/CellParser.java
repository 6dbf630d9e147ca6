/*
 * Reads and writes single spreadsheet cells for simple fields through Apache POI. Parsing finds
 * the enclosing Row by walking up the node's ancestors in the recorded Excel items, takes the cell
 * at the configured column or at the row's running cell pointer, advances that pointer, and copies
 * the cell's value and comment into the node. Formatting creates the cell, fills it from a
 * formula, a fixed default or the converter, then applies style, font and comment overrides kept
 * as node user data to the cell and, when the parent's repeat count is zero, to the header cell
 * one row above. setProperties fills the column, formula flag and header style that parse and
 * format read.
 */
package com.zenvavio.transformer.tbeans.excel;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.SmartReference;
import com.zenvavio.transformer.dad.ComponentDefinition;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.DefaultValue;
import com.zenvavio.transformer.dad.ParserInfo;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.simpletypes.Literal;
import com.zenvavio.transformer.mom.ComplexNode;
import com.zenvavio.transformer.mom.EmulatesMomNode;
import com.zenvavio.transformer.mom.ExceptionMask;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.WritableMessageContent;
import com.zenvavio.transformer.mom.WriteMessageContentException;
import com.zenvavio.transformer.tbeans.Converter;
import com.zenvavio.transformer.tbeans.excel.converters.ExcelConverter;
import com.zenvavio.transformer.tbeans.propertytypes.EnumPropertyValue;

import java.math.BigDecimal;
import java.nio.charset.CharacterCodingException;
import java.util.Map;

import org.apache.poi.ss.formula.FormulaParseException;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellReference;

public class CellParser extends ExcelParserWithProperties {

	/**
	 * Reference name that validateConfiguration only accepts when the parent field uses the
	 * ROW_WITH_HEADER parser.
	 */
	public static final String WITH_HEADER_OVERRIDE = "CellParserWithHeaderOverride";
	public static final String ROW_WITH_HEADER = "RowWithHeader";
	/**
	 * User-data key under which parse stores a CommentStore and format reads one back to attach to
	 * the written cell.
	 */
	public static final String EXCEL_COMMENT_KEY = "ExcelCommentKey";
	public static final String FORMULA_PROPERTY = "Formula";
	/**
	 * Read only by format, and applied only when a header cell is found above the written cell.
	 */
	public static final String EXCEL_HEADER_COMMENT_KEY = "ExcelHeaderCommentKey";
	public static final String FORMAT = "Format";
	public static final String PROPERTY_NAME_COLUMN = "Column";
	/**
	 * Column letters from the Column property; null means cells are taken in order from the row's
	 * running cell pointer.
	 */
	private String _column;
	/**
	 * True when setStyleFromProperties found header style properties; gates every call to
	 * overrideHeaders.
	 */
	private boolean _overrideHeader = false;
	/**
	 * When true, format writes the node's string value as a formula instead of as a value.
	 */
	private boolean _hasFormula = false;
	private StyleHolder _headerStyle;

	/**
	 * Marks the reference unusable when the owner's DadNode has no effective BOT name, checks both
	 * rotation properties, and for the header-override reference requires the parent's parser to
	 * be RowWithHeader; a parent with no parser info passes.
	 */
	@Override
	public void validateConfiguration(ConfigObject owner,
			TBeanConfiguration config) {

		DadNode dadNode = ComponentDefinition.getDadNode(owner);
		if ((dadNode != null) && (dadNode.dgetEffectiveBOTName() == null)) {
			config.setReferenceUnusable("The Cell Parser must be used on a simple field");
		}

		// Test valid rotation
		validateRotation(config, "Rotation");
		validateRotation(config, "HeaderRotation");

		SmartReference ref = config.getReference();
		if ((dadNode != null) && (ref != null)
				&& (ref.strequals(WITH_HEADER_OVERRIDE))) {
			DadNode parent = dadNode.getParentDadNode();
			if (parent != null) {
				ParserInfo parserInfo = parent.dgetFormatSpecifications()
						.dgetParserInfo();
				if ((parserInfo != null)
						&& (!parserInfo.getName().strequals(ROW_WITH_HEADER))) {
					config.setReferenceUnusable("The "
							+ WITH_HEADER_OVERRIDE
							+ " parser must have a parent with a " + ROW_WITH_HEADER
							+ " parser");
				}
			}
		}
	}

	/**
	 * super runs first so inherited properties are set before this parser's own; the header
	 * StyleHolder is rebuilt on every call, replacing any earlier one.
	 */
	@Override
	public void setProperties(ConfigObject owner, Map properties,
			TBeanConfiguration config) {
		super.setProperties(owner, properties, config);

		_column = (String) config.getPropertyValue(PROPERTY_NAME_COLUMN);
		_hasFormula = setBooleanProperty(config, FORMULA_PROPERTY);

		_headerStyle = new StyleHolder();

		_overrideHeader = _headerStyle.setStyleFromProperties(
				"Header", config);
	}

	/**
	 * Returns ABSENT for a missing or blank cell and PRESENT otherwise; throws ParseException when
	 * no ancestor maps to a Row.
	 */
	@Override
	public short parse(DadNode owner, Map properties, MomNode newNode,
			ReadableMessageContent messageContent, boolean isOnlyValidPossibility)
			throws ReadableMessageContent.UnderflowException, CharacterCodingException, MomNodeException {

		Row row = getRow(getMessageContent(messageContent), newNode);
		if (row == null) {
			throw new ParseException("A Cell does not have a parent Row", null);
		}
		ExcelRMC rmc = (ExcelRMC) messageContent;
		int index = rmc.getCurrentCellPointer(row);
		if (_column != null) {
			// Only the column part of this reference is used, so the zero-based row number
			// appended here does not change the result; "C" with row 4 gives "C4" and getCol()
			// returns 2.
			CellReference cr = new CellReference(_column + row.getRowNum());
			index = cr.getCol();
		}

		Cell c = row.getCell(index);
		// The pointer moves before the null and blank checks, so an empty cell still uses up its
		// column; with a Column set, the next unpinned cell starts right after that column.
		++index;
		rmc.setCellPointer(row, index);

		if (c == null) {
			return ABSENT;
		}

		CellType type = c.getCellType();

		if (type == CellType.BLANK) {
			return ABSENT;
		}

		// Parse
		newNode.foundByParser(messageContent.getPosition(),
				messageContent.getPosition(), messageContent.getPosition());

		setValue(c, newNode, messageContent);

		// If the Cell has a comment, store it in the node's user data
		Comment cellComment = c.getCellComment();
		if (cellComment != null) {
			CommentStore cs = retrieveCommentFromCell(c);
			newNode.setUserdata(EXCEL_COMMENT_KEY, cs);
		}

		return PRESENT;

	}

	/**
	 * An ExcelConverter reads the cell itself; otherwise the text POI's DataFormatter shows for
	 * the cell becomes the node's string value. newNode must be a SimpleNode for either cast.
	 */
	private void setValue(Cell c, MomNode newNode,
			ReadableMessageContent messageContent) throws MomNodeException {

		Converter con = newNode.getDadNode().dgetConverter();

		// If the custom item has a converter of its own, then use it
		if (con instanceof ExcelConverter) {
			ExcelConverter ec = (ExcelConverter) con;
			ec.retrieveCellValue(c, (SimpleNode) newNode, messageContent);
		} else {
			((SimpleNode) newNode)
					.setStringValue(
							new DataFormatter().formatCellValue(c),
							ExceptionMask.MaskEverything);
		}
	}

	/**
	 * Throws when the node has no parent or no ancestor Row; the single-argument format inherited
	 * from the superclass runs before any cell is made.
	 */
	@Override
	public void format(DadNode owner, Map properties, SimpleNode node,
			WritableMessageContent messageContent)
			throws WriteMessageContentException {

		format(messageContent);

		ComplexNode parent = node.getParent();
		if (parent == null) {
			throw new RuntimeException("A cell does not have a parent Row");
		}
		Row row = getRow(getMessageContent(messageContent), node);
		if (row == null) {
			throw new RuntimeException("Unable to retrieve the row from the given message content");
		}
		Sheet sheet = row.getSheet();
		Cell c = createCell(row, messageContent);

		// Check if this node has a default value
		DefaultValue dv = node.getDadNode().getDefaultValue();

		// A formula takes precedence, then a fixed default; otherwise give the
		// Converter a chance to provide the value.
		if (_hasFormula) {
			// The node's string value may hold %r and %c placeholders, which adjustAndSetFormula
			// replaces for this cell.
			adjustAndSetFormula(c, node.getStringValue());
		} else if ((dv != null) && (dv.getFixedConstant() != null)) {
			Literal fixed = dv.getFixedConstant();
			c.setCellValue(fixed.getInterpolatedString());
		} else {
			Converter con = node.getDadNode().dgetConverter();

			// If the converter is for Excel, then let it deal with the specifics
			if (con instanceof ExcelConverter) {
				ExcelConverter ec = (ExcelConverter) con;
				// The converter gets the workbook as well as the cell and node.
				ec.setCellValue(c, node, getWorkbook(messageContent));
			} else {
				c.setCellValue(node.getStringValue());
			}
		}
		Cell headerCell = null;

		// The header cell is looked up in the row above, only when the parent
		// has a repeat count of zero.

		if (parent.getRepeatCount() == 0) {
			// The header cell is the cell at the same column index one row up; a missing row or
			// cell leaves headerCell null and skips all header work below.
			int index = c.getColumnIndex();
			Row myRow = c.getRow();
			int rowIndex = myRow.getRowNum();
			Row headerRow = sheet.getRow(rowIndex - 1);
			if (headerRow != null) {
				headerCell = headerRow.getCell(index);
			}
		}
		// Header restyling only happens when header style properties were configured in
		// setProperties.
		if (_overrideHeader && (headerCell != null)) {
			overrideHeaders(headerCell);
		}

		// Cell overrides come from user data keys starting with "OverrideCellStyle.", header
		// overrides from keys starting with "OverrideCellHeaderStyle.".
		overrideCellStyle(c, node);
		if (headerCell != null) {
			overrideCellHeaderStyle(headerCell, node);
		}

		// A CommentStore here may come from parse, so a comment read from a sheet is written back
		// on the same field.
		CommentStore store = (CommentStore) node
				.getUserdata(EXCEL_COMMENT_KEY);
		if (store != null) {
			addCommentToCell(c, store);
		}

		store = (CommentStore) node.getUserdata(EXCEL_HEADER_COMMENT_KEY);
		if ((store != null) && (headerCell != null)) {
			addCommentToCell(headerCell, store);
		}
	}

	/**
	 * Writes a cell for a field with no node: only a fixed default is written, otherwise the cell
	 * stays empty; no cell styles or comments are applied, but configured header overrides still
	 * are.
	 */
	@Override
	public void formatAbsent(EmulatesMomNode absentee, int repetition,
			int maxRepeats, DadNode dadNode, Map properties,
			WritableMessageContent messageContent)
			throws WriteMessageContentException {

		format(messageContent);

		ComplexNode parent = (ComplexNode) absentee.getParent();
		Row row = getRow(getMessageContent(messageContent), absentee);
		if (row == null) {
			throw new RuntimeException("Unable to retrieve the row from the given message content");
		}
		Cell c = createCell(row, messageContent);

		// Check if this node has a default value
		DefaultValue dv = dadNode.getDefaultValue();

		// If a fixed default, use it
		if ((dv != null) && (dv.getFixedConstant() != null)) {
			Literal fixed = dv.getFixedConstant();
			c.setCellValue(fixed.getInterpolatedString());
		}

		// Unlike format, the header row is only looked up when header overrides are configured.
		if (_overrideHeader && (parent.getRepeatCount() == 0)) {
			int index = c.getColumnIndex();
			Row myRow = c.getRow();
			int rowIndex = myRow.getRowNum();
			Row headerRow = c.getSheet().getRow(rowIndex - 1);
			if (headerRow != null) {
				Cell headerCell = headerRow.getCell(index);
				if (headerCell != null) {
					overrideHeaders(headerCell);
				}
			}
		}
	}

	/**
	 * Uses the same column-letter mapping as parse, or the inherited pointer-based makeCell when
	 * no column is set.
	 */
	private Cell createCell(Row row, WritableMessageContent messageContent) {
		Cell c = null;
		if (_column != null) {
			CellReference cr = new CellReference(_column + row.getRowNum());
			c = makeCell(row, messageContent, cr.getCol());
		} else {
			c = makeCell(row, messageContent);
		}
		return c;
	}

	private void overrideCellHeaderStyle(Cell c, SimpleNode node) {
		overrideCellStyleOrFont("OverrideCellHeaderStyle", c, node);
	}

	private void overrideCellStyle(Cell c, SimpleNode node) {
		overrideCellStyleOrFont("OverrideCellStyle", c, node);
	}

	/**
	 * findFont compares height in twentieths of a point, so 11 points is passed as 220, while the
	 * new font takes points directly; reusing a match avoids adding a duplicate font to the
	 * workbook.
	 */
	private Font createOrFindFont(Workbook wb, short height, short color,
			boolean bold, boolean italic, String fontName, byte underline,
			boolean strikeout, short offset) {
		Font font = wb.findFont(bold, color, (short) (height * 20), fontName, italic,
				strikeout, offset, underline);
		if (font != null) {
			return font;
		}
		font = wb.createFont();
		font.setFontHeightInPoints(height);
		font.setColor(color);
		font.setBold(bold);
		font.setItalic(italic);
		font.setFontName(fontName);
		font.setUnderline(underline);
		font.setStrikeout(strikeout);
		font.setTypeOffset(offset);

		return font;
	}

	/**
	 * Each override is node user data under prefix + "." + name, such as
	 * "OverrideCellStyle.FontSize". Font values start from the cell's current font; style changes
	 * go into one lazily made clone of the current style, so cells sharing that style are
	 * untouched. CellWidth and Height change the sheet column and the row directly.
	 */
	private void overrideCellStyleOrFont(String prefix, Cell c, SimpleNode node) {
		CellStyle cs = c.getCellStyle();
		Row row = c.getRow();
		Sheet sheet = c.getSheet();
		Workbook wb = sheet.getWorkbook();
		Font f = wb.getFontAt(cs.getFontIndex());
		CellStyle newCs = null;

		// First get the font info

		short height = f.getFontHeightInPoints();
		short color = f.getColor();
		boolean bold = f.getBold();
		boolean italic = f.getItalic();
		String fontName = f.getFontName();
		byte underline = f.getUnderline();

		boolean fontDiffers = false;

		Object value = node
				.getUserdata(prefix + "." + "FontSize");
		if (value != null) {
			// The value must be an Integer; it replaces the point size.
			int size = (Integer) value;
			height = (short) size;
			fontDiffers = true;
		}

		value = node.getUserdata(prefix + "." + "FontColor");
		if (value != null) {
			EnumPropertyValue val = (EnumPropertyValue) value;
			org.apache.poi.ss.usermodel.IndexedColors ic = (org.apache.poi.ss.usermodel.IndexedColors) val
					.getEnumValue();
			color = ic.getIndex();
			fontDiffers = true;
		}

		value = node.getUserdata(prefix + "." + "BoldFontStyle");
		if (value != null) {
			bold = (Boolean) value;
			fontDiffers = true;
		}

		value = node.getUserdata(prefix + "."
				+ "ItalicFontStyle");
		if (value != null) {
			italic = (Boolean) value;
			fontDiffers = true;
		}

		value = node.getUserdata(prefix + "." + "FontName");
		if (value != null) {
			fontName = (String) value;
			fontDiffers = true;
		}

		value = node.getUserdata(prefix + "." + "Underline");
		if (value != null) {
			// 0x01 is POI's single underline and 0x00 no underline.
			if ((Boolean) value) {
				underline = 0x01;
			} else {
				underline = 0x00;
			}
			fontDiffers = true;
		}

		Font newFont = null;
		if (fontDiffers) {
			// Strikeout and type offset are always taken from the original font, as no key
			// overrides them.
			newFont = createOrFindFont(wb, height, color, bold, italic, fontName,
					underline, f.getStrikeout(), f.getTypeOffset());
		}

		value = node.getUserdata(prefix + "."
				+ "BackgroundColor");
		if (value != null) {
			EnumPropertyValue val = (EnumPropertyValue) value;
			org.apache.poi.ss.usermodel.IndexedColors ic = (org.apache.poi.ss.usermodel.IndexedColors) val
					.getEnumValue();
			// A background color only shows with a solid fill pattern, so both are set on the
			// clone.
			newCs = wb.createCellStyle();
			newCs.cloneStyleFrom(cs);
			newCs.setFillForegroundColor(ic.getIndex());
			newCs.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		}

		value = node.getUserdata(prefix + "." + "TopBorder");
		if (value != null) {
			EnumPropertyValue val = (EnumPropertyValue) value;
			org.apache.poi.ss.usermodel.BorderStyle bs = (org.apache.poi.ss.usermodel.BorderStyle) val
					.getEnumValue();
			if (newCs == null) {
				newCs = wb.createCellStyle();
				newCs.cloneStyleFrom(cs);
			}
			// The border enum is mapped through its ordinal to POI's short border code.
			newCs.setBorderTop(BorderStyle.valueOf((short) bs.ordinal()));
		}

		value = node.getUserdata(prefix + "." + "LeftBorder");
		if (value != null) {
			EnumPropertyValue val = (EnumPropertyValue) value;
			org.apache.poi.ss.usermodel.BorderStyle bs = (org.apache.poi.ss.usermodel.BorderStyle) val
					.getEnumValue();
			if (newCs == null) {
				newCs = wb.createCellStyle();
				newCs.cloneStyleFrom(cs);
			}
			newCs.setBorderLeft(BorderStyle.valueOf((short) bs.ordinal()));
		}

		value = node.getUserdata(prefix + "." + "BottomBorder");
		if (value != null) {
			EnumPropertyValue val = (EnumPropertyValue) value;
			org.apache.poi.ss.usermodel.BorderStyle bs = (org.apache.poi.ss.usermodel.BorderStyle) val
					.getEnumValue();
			if (newCs == null) {
				newCs = wb.createCellStyle();
				newCs.cloneStyleFrom(cs);
			}
			newCs.setBorderBottom(BorderStyle.valueOf((short) bs.ordinal()));
		}

		value = node.getUserdata(prefix + "." + "RightBorder");
		if (value != null) {
			EnumPropertyValue val = (EnumPropertyValue) value;
			org.apache.poi.ss.usermodel.BorderStyle bs = (org.apache.poi.ss.usermodel.BorderStyle) val
					.getEnumValue();
			if (newCs == null) {
				newCs = wb.createCellStyle();
				newCs.cloneStyleFrom(cs);
			}
			newCs.setBorderRight(BorderStyle.valueOf((short) bs.ordinal()));
		}

		value = node
				.getUserdata(prefix + "." + "BorderColor");
		if (value != null) {
			EnumPropertyValue val = (EnumPropertyValue) value;
			org.apache.poi.ss.usermodel.IndexedColors ic = (org.apache.poi.ss.usermodel.IndexedColors) val
					.getEnumValue();
			if (newCs == null) {
				newCs = wb.createCellStyle();
				newCs.cloneStyleFrom(cs);
			}
			// One BorderColor sets the same color on all four sides.
			newCs.setTopBorderColor(ic.getIndex());
			newCs.setLeftBorderColor(ic.getIndex());
			newCs.setBottomBorderColor(ic.getIndex());
			newCs.setRightBorderColor(ic.getIndex());
		}

		value = node.getUserdata(prefix + "."
				+ "HorizontalAlignment");
		if (value != null) {
			EnumPropertyValue val = (EnumPropertyValue) value;
			org.apache.poi.ss.usermodel.HorizontalAlignment ha = (org.apache.poi.ss.usermodel.HorizontalAlignment) val
					.getEnumValue();
			if (newCs == null) {
				newCs = wb.createCellStyle();
				newCs.cloneStyleFrom(cs);
			}
			// The alignment enum is mapped through its ordinal to POI's alignment.
			newCs.setAlignment(HorizontalAlignment.forInt(ha.ordinal()));
		}

		value = node.getUserdata(prefix + "."
				+ "VerticalAlignment");
		if (value != null) {
			EnumPropertyValue val = (EnumPropertyValue) value;
			org.apache.poi.ss.usermodel.VerticalAlignment va = (org.apache.poi.ss.usermodel.VerticalAlignment) val
					.getEnumValue();
			if (newCs == null) {
				newCs = wb.createCellStyle();
				newCs.cloneStyleFrom(cs);
			}
			newCs.setVerticalAlignment(VerticalAlignment.forInt(va.ordinal()));
		}

		value = node.getUserdata(prefix + "." + "WrapText");
		if (value != null) {
			if (newCs == null) {
				newCs = wb.createCellStyle();
				newCs.cloneStyleFrom(cs);
			}
			newCs.setWrapText((Boolean) value);
		}

		value = node.getUserdata(prefix + "." + "Rotation");
		if (value != null) {
			int rot = (Integer) value;
			if (newCs == null) {
				newCs = wb.createCellStyle();
				newCs.cloneStyleFrom(cs);
			}
			newCs.setRotation((short) rot);
		}

		value = node
				.getUserdata(prefix + "." + "Indentation");
		if (value != null) {
			int ind = (Integer) value;
			if (newCs == null) {
				newCs = wb.createCellStyle();
				newCs.cloneStyleFrom(cs);
			}
			newCs.setIndention((short) ind);
		}

		value = node.getUserdata(prefix + "." + "CellWidth");
		if (value != null) {
			BigDecimal width = (BigDecimal) value;
			// Column width is in 1/256 of a character width, so 12.5 becomes 3200.
			sheet.setColumnWidth(c.getColumnIndex(), (int) (width.floatValue() * 256));
		}
		value = node.getUserdata(prefix + "." + "Height");
		if (value != null) {
			// -1 marks an unsupported value type, which leaves the row height unchanged.
			float h = -1;
			if (value instanceof BigDecimal) {
				h = ((BigDecimal) value).floatValue();
			} else if (value instanceof Float) {
				h = ((Float) value).floatValue();
			}
			if (h != -1) {
				row.setHeightInPoints(h);
			}
		}

		// A font change alone still needs a cloned style, since the font is set through a style;
		// when only the style changed, the original font is set on the clone.
		if ((newCs != null) || (newFont != null)) {
			if (newCs == null) {
				newCs = wb.createCellStyle();
				newCs.cloneStyleFrom(cs);
			}
			if (newFont == null) {
				newCs.setFont(f);
			} else {
				newCs.setFont(newFont);
			}
			c.setCellStyle(newCs);
		}
	}

	/**
	 * Only author and plain text are copied, so the store's font fields stay unset; callers check
	 * that the cell has a comment first.
	 */
	private CommentStore retrieveCommentFromCell(Cell c) {
		CommentStore cs = new CommentStore();
		Comment cellComment = c.getCellComment();
		cs.setAuthor(cellComment.getAuthor());
		RichTextString rts = cellComment.getString();
		cs.setText(rts.getString());

		return cs;
	}

	/**
	 * %r becomes the one-based row number and %c the column letters; "SUM(A%r:%c%r)" on row index
	 * 4, column index 2 becomes "SUM(A5:C5)". A formula POI cannot parse is rethrown as
	 * WriteMessageContentException naming the formula.
	 */
	public void adjustAndSetFormula(Cell c, String formula) {
		int rowNum = c.getRow().getRowNum();
		String f = formula.replace("%r", Integer.toString(rowNum + 1));
		f = f.replace("%c",
				CellReference.convertNumToColString(c.getColumnIndex()));

		try {
			c.setCellFormula(f);
		} catch (FormulaParseException ignore) {
			throw new WriteMessageContentException("Unable to write Excel Formula "
					+ f);
		}
	}

	/**
	 * The comment box spans from the cell to three columns right and four rows down; a new font is
	 * made for each comment, with -1 size or color and null name keeping POI's font defaults,
	 * while bold and italic are always set.
	 */
	private void addCommentToCell(Cell c, CommentStore store) {
		Row row = c.getRow();
		Sheet sheet = c.getSheet();
		Workbook wb = sheet.getWorkbook();

		Drawing drawing = sheet.createDrawingPatriarch();
		CreationHelper factory = wb.getCreationHelper();

		ClientAnchor anchor = factory.createClientAnchor();
		anchor.setCol1(c.getColumnIndex());
		anchor.setCol2(c.getColumnIndex() + 3);
		anchor.setRow1(row.getRowNum());
		anchor.setRow2(row.getRowNum() + 4);

		Comment comment = drawing.createCellComment(anchor);

		RichTextString str = factory.createRichTextString(store.getText());
		Font f = wb.createFont();

		String fontName = store.getFontName();
		int fontSize = store.getFontSize();
		int fontColor = store.getFontColor();
		boolean boldFont = store.isBoldFont();
		boolean italic = store.isItalicFont();

		if (fontName != null) {
			f.setFontName(fontName);
		}
		if (fontSize != -1) {
			f.setFontHeightInPoints((short) fontSize);
		}
		if (fontColor != -1) {
			f.setColor((short) fontColor);
		}

		f.setBold(boldFont);
		f.setItalic(italic);

		str.applyFont(f);
		comment.setString(str);
		comment.setAuthor(store.getAuthor());

		c.setCellComment(comment);
	}

	/**
	 * The header's style is cloned before changing so other cells sharing it keep their look; the
	 * StyleHolder supplies the font and the other style changes.
	 */
	private void overrideHeaders(Cell headerCell) {
		Workbook wb = headerCell.getSheet().getWorkbook();
		CellStyle cs = headerCell.getCellStyle();

		CellStyle newStyle = wb.createCellStyle();
		newStyle.cloneStyleFrom(cs);

		Font newFont = _headerStyle.getOrCreateFont(wb, newStyle);

		_headerStyle.adjustCellStyle(newStyle);
		newStyle.setFont(newFont);
		headerCell.setCellStyle(newStyle);
	}

	/**
	 * Starts at the node's parent, not the node, and returns the nearest ancestor recorded as a
	 * Row, or null when none is.
	 */
	private Row getRow(ExcelItemRecorder itemRecorder, EmulatesMomNode node) {
		EmulatesMomNode par = node.getParent();
		Row row = null;
		while ((par != null)) {
			Object item = itemRecorder.getExcelItem(par);
			if (item instanceof Row) {
				row = (Row) item;
				break;
			}
			par = par.getParent();
		}
		return row;
	}

	/**
	 * -1 is treated as unset; any other value outside -90 to 90 inclusive, such as 95, marks the
	 * property unusable.
	 */
	public static void validateRotation(TBeanConfiguration config, String propName) {
		Integer rotation = ExcelParser.setIntegerProperty(config, propName);
		if ((rotation != -1)
				&& ((rotation < -90) || (rotation > 90))) {
			config.setPropertyUnusable(propName, "Rotation must be between -90 and 90");
		}
	}

	/**
	 * Creates a new formula evaluator on every call; POI evaluates a formula cell and returns the
	 * stored value of any other cell.
	 */
	public static CellValue getCellValue(Cell c) {
		Workbook wb = c.getSheet().getWorkbook();
		CreationHelper helper = wb.getCreationHelper();
		FormulaEvaluator ev = helper.createFormulaEvaluator();
		return ev.evaluate(c);
	}

	/**
	 * The text of a formula result that is not a number: a string as it is, a boolean or error as
	 * formatted.
	 */
	public static String getFormulaResultText(CellValue cv) {
		return cv.getCellType() == CellType.STRING ? cv.getStringValue() : cv.formatAsString();
	}
}
