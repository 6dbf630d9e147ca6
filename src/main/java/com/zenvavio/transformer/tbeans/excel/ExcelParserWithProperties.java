package com.zenvavio.transformer.tbeans.excel;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ComplexContentInterface;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.EmulatesMomNode;
import com.zenvavio.transformer.mom.WritableMessageContent;

import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellReference;

/**
 * Adds cell styling, comments, row height and column width, plus header row writing, for Excel
 * parsers that format cells.
 */
public abstract class ExcelParserWithProperties extends ExcelParser {

	
	/**
	 * 256 units per character, so a width of 10 characters becomes 2560.
	 */
	static final int WIDTH_FUDGE_FACTOR = 256;// column widths are given in units of 1/256 of a character
	/**
	 * A header value equal to this marker writes an empty header cell.
	 */
	public static final String BLANK = "- BLANK -";
	public static final String HEADER_VALUE = "HeaderValue";
	public static final String COMMENT = "Comment";
	public static final String HEIGHT = "Height";
	public static final String WIDTH = "CellWidth";
	
	protected String _comment;
    protected float _rowHeight = -1f;
	private float _width = -1f;
	CellStyle _cs;
	private StyleHolder _style;
	private boolean _stylesSet;

	/**
	 * _cs is cleared because a style cached for one configuration must not be reused under new
	 * properties.
	 */
	@SuppressWarnings("unchecked")
	@Override
    public void setProperties(ConfigObject owner, Map properties,
                              TBeanConfiguration configuration) {
		_cs = null;
		_style = new StyleHolder();
		_stylesSet = _style.setStyleFromProperties(configuration);
		String comment = (String) configuration.getPropertyValue(COMMENT);
		// A missing comment keeps any earlier value, so _comment is not cleared by a later call.
		if(comment != null){
			_comment = comment;
		}
		
		_width = setDecimalProperty(configuration, WIDTH);
	}

	/**
	 * Returns the first workbook style equal to cs, or null if none matches.
	 */
	private CellStyle retrieveSimilarStyle(Workbook wb, CellStyle cs) {
		for(short i=0;i<wb.getNumCellStyles();i++){
    		CellStyle orig = wb.getCellStyleAt(i);
    		if(orig != null && orig.equals(cs))
    			return orig;
    	}
		return null;
	}
	
	private void setCellOptions(Cell cell,WritableMessageContent wmc){

		Workbook wb = getWorkbook(wmc);
		
		//Cell Styles are limited within the workbook. If we've made one that is the same, let's use it.
		boolean styled = false;
		if(_cs != null) {
			CellStyle cs = retrieveSimilarStyle(wb, _cs);
			if (cs != null) {
				cell.setCellStyle(cs);
				styled = true;
			}
		}
		// A new style is created only on a cache miss, so cells with the same settings share one
		// style.
		if(styled){
			// the cached style has already been applied
		} else if(_stylesSet){
			CellStyle cs = wb.createCellStyle();
			_style.adjustCellStyle(cs);

			Font f = _style.getOrCreateFont(wb, cs);


			cs.setFont(f);

        	cell.setCellStyle(cs);
        	_cs = cs; //retain this within the message in case we don't need to consult the workbook to retrieve it.
		} else {
			//In the absence of any style defined on the cell, let's prefer any row styles.
			Row r = cell.getRow();
			CellStyle rs = r.getRowStyle();
			if(rs != null){
        		cell.setCellStyle(rs);
        	}
		}
		
		// Row height only ever grows, so the tallest cell in a row decides its height.
		if(_rowHeight != -1){
        	Row row  = cell.getRow(); //get parent row
        	float currentHeight = row.getHeightInPoints();
        	if(_rowHeight > currentHeight){
        		row.setHeightInPoints(_rowHeight);
        	}
        }
		
		// The anchor is created with default position and size.
		if (_comment != null) {
			CreationHelper factory = wb.getCreationHelper();
			ClientAnchor anchor = factory.createClientAnchor();
			Sheet sheet = cell.getSheet();
		    Drawing drawing = sheet.createDrawingPatriarch();
		    Comment comment = drawing.createCellComment(anchor);
		    RichTextString str = factory.createRichTextString(_comment);
		    comment.setString(str);
		    
		    cell.setCellComment(comment);
		}
	}

	protected Cell makeCell(Row row,WritableMessageContent wmc){
		return makeCell(row, wmc, -1);
	}
	
	/**
	 * An index of -1 appends after the last cell in the row.
	 */
	protected Cell makeCell(Row row,WritableMessageContent wmc,int i){
		int index = i;
		if(i == -1){
		//    	The getLastCellNum returns an integer value that is actually the index of the next "free" cell, not used. So no need to increment it.
			index = row.getLastCellNum();
			//No last cell? Let's start at 0.
			if(index == -1)
				index = 0;
		}
        Cell cell = row.createCell(index);
        setCellOptions(cell,wmc);
        setWidth(cell);
        return cell;
	}
	
	private void setWidth(Cell cell){
		// The column width is set only when it differs from the wanted value.
		if(_width != -1){
			int index = cell.getColumnIndex();
			Sheet sheet = cell.getSheet();
			if(sheet.getColumnWidth(index)!= ((int) (_width * WIDTH_FUDGE_FACTOR))){
				sheet.setColumnWidth(index, (int) (_width * WIDTH_FUDGE_FACTOR));
			}
		}
	}
	
	/**
	 * Writes one header cell per child node on a new row at the end of the sheet and records that
	 * row as the header row.
	 */
	protected Row writeOutHeader(EmulatesMomNode rowNode, Sheet sheet, WritableMessageContent messageContent) {
		DadNode dn = rowNode.getDadNode();

		ComplexContentInterface cci = dn.dgetComplexContent(DadNode.RUNTIME_TREE);

		// Appending here assumes the sheet rows are contiguous from 0, since this is a count of
		// rows, not the last index.
		int index = sheet.getPhysicalNumberOfRows();
		Row row = sheet.createRow(index);

		for (int i = 0; i < cci.dgetChildCount(); i++) {
			DadNode child = cci.dgetChild(i);
			Map p = child.dgetFormatSpecifications().dgetPropertiesMap();
			//assume that loose columns are arranged left to right.
			//Also assume that if the column has been specified in the node properties, then this should prevail over the implicit position
			String col = (String) p.get("Column");
			Cell c;
			if (col != null) {
				// Row "1" is appended only so that CellReference can parse the column letters; for
				// example "C1" gives column 2.
				CellReference cr = new CellReference(col + '1');
				c = makeCell(row, messageContent, cr.getCol());
			} else {
				c = makeCell(row, messageContent);
			}

			String header = (String) p.get(HEADER_VALUE);
			if (header == null)
				header = child.getName().toString();
			if (BLANK.equals(header))
				header = null;

			c.setCellValue(header);
		}
		ExcelItemRecorder rec = getMessageContent(messageContent);
		rec.setHeaderRow(index);

		return row;
	}
	
}
