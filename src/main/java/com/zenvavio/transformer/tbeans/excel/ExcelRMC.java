package com.zenvavio.transformer.tbeans.excel;

import com.zenvavio.transformer.mom.ByteRMC_1;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Readable workbook content that keeps read positions for sheets, rows and cells while parsing
 * walks the nodes.
 */
public class ExcelRMC extends ByteRMC_1 {

	private Workbook _workbook;
	//each sheet may need a row pointer
	private Map<Sheet, Integer> _rowPointer = new HashMap<Sheet, Integer>();
	//each row may need a cell pointer
	private Map<Integer, Integer> _cellPointer = new HashMap<Integer, Integer>();//the key is set to the row index.
	//there is only ever one sheet pointer
	private int _sheetPointer = -1;
	private ExcelItemRecorder _itemRecorder;
	private boolean _useOOXMLFormat = false;

	public ExcelRMC(byte[] data) {
		super(data);
		_itemRecorder = new ExcelItemRecorder();
	}
	
	public void setWorkbookType(boolean useOOXMLFormat) {
		// The type is fixed once the workbook exists, because the bytes have already been read as
		// one format.
		if (_workbook != null)
			throw new IllegalStateException("Workbook has already been created");
		_useOOXMLFormat = useOOXMLFormat;
	}
	public ExcelItemRecorder getItemRecorder(){
		return _itemRecorder;
	}
	
	/**
	 * Builds the workbook on first call and reuses it after that; empty content (_limit 0) gives a
	 * new blank workbook.
	 */
	public Workbook getWorkbook() throws IOException{
		if(_workbook == null){
			if(_useOOXMLFormat){
				if(_limit == 0)
					_workbook = new XSSFWorkbook();
				else
					_workbook = new XSSFWorkbook(new ByteArrayInputStream(_bytes));
			}
			else {
				if(_limit == 0)
					_workbook = new HSSFWorkbook();
				else
					_workbook = new HSSFWorkbook(new ByteArrayInputStream(_bytes));
			}
		}
		return _workbook;
	}

    //Note that these pointers must be synchronised to the same nodes within the dad.
	// So will the parsing depend upon finding the nodes in the same dad order?
	//TODO Take this logic elsewhere so that one can conceivably cope with out of order or missing rows or columns
	public int getCurrentRowPointer(Sheet s) {
		// A sheet read for the first time starts at row 0.
		Integer i = _rowPointer.get(s);
		if(i == null){
			_rowPointer.put(s,0);
			return 0;
		}
		return i;
	}
	public void setRowPointer(Sheet s,int i){
		_rowPointer.put(s,i);
	}
	
	public int getCurrentCellPointer(Row r){
		// Cell pointers are keyed by row number only, so rows with the same number on different
		// sheets share one pointer until the sheet changes.
		Integer i = _cellPointer.get(r.getRowNum());
		if(i == null){
			_cellPointer.put(r.getRowNum(), 0);
			return 0;
		}
		return i;
	}
	public void setCellPointer(Row r,int i){
		_cellPointer.put(r.getRowNum(),i );
	}
	
	/**
	 * The first call moves the sheet pointer from -1 to sheet 0.
	 */
	public int getCurrentSheetPointer(){
		if(_sheetPointer == -1) {
			_sheetPointer = 0;
			return 0;
		}
		return _sheetPointer;
	}
	public void setSheetPointer(int i){ 
		//when the sheet changes, we want to reset the cell pointer
		_cellPointer.clear();
		_sheetPointer = i;
	}

}
