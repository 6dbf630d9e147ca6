package com.zenvavio.transformer.tbeans.excel;

import com.zenvavio.transformer.mom.EmulatesMomNode;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.WritableMessageContent;

import org.apache.poi.ss.usermodel.Sheet;

//Interface for those parsers capable of generating headers within the context of an EXCEL worksheet
public interface RowHeaderHandler {
	//Returns the row index to continue from, past any header rows
	public int skipHeaderRow(MomNode rowNode, int rowIdx);
	
	/**
	 * Writes the header for a row node into the sheet.
	 */
	public void formatHeader(EmulatesMomNode rowNode,Sheet sheet, WritableMessageContent messageContent);
	
	
}
