/*
 * Converts between boolean message nodes and spreadsheet cells in both directions. setCellValue
 * writes the Boolean held by a node into a cell. retrieveCellValue fills a new node from a cell:
 * formula cells are evaluated through CellParser, boolean cells are read directly, and any other
 * cell is handed over as its displayed text.
 */
package com.zenvavio.transformer.tbeans.excel.converters;

import com.zenvavio.transformer.mom.ExceptionMask;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.tbeans.converters.GenericBooleanConverter;
import com.zenvavio.transformer.tbeans.excel.CellParser;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Workbook;

@SuppressWarnings("Duplicates")
public class ExcelBooleanConverter extends GenericBooleanConverter implements ExcelConverter
    {
        @Override
        public void setCellValue(Cell cell, SimpleNode node,Workbook wb)
            {
                // The node must hold a Boolean or null; any other object makes this cast fail.
                Boolean b = (Boolean) node.getObjectValue();
                if (b != null)
                    {
                        cell.setCellValue(b);
                    }
                else
                    {
                        // A missing value clears the cell's content through a null rich-text
                        // string, instead of writing false.
                        cell.setCellValue((RichTextString) null);
                    }
            }


        @Override
        public void retrieveCellValue(Cell c, SimpleNode newNode,
                                      ReadableMessageContent messageContent)
                throws MomNodeException
            {
                // The branch depends on the stored cell type, so a formula is checked before the
                // plain boolean case.
                CellType type = c.getCellType();
                if(type == CellType.FORMULA)
                    {
                        CellValue cv = CellParser.getCellValue(c);
                        newNode.setObjectValue(cv.getBooleanValue());
                    }
                else if(type == CellType.BOOLEAN)
                    {
                        newNode.setObjectValue(c.getBooleanCellValue());
                    }
                else
                    {
                        // Other cell types, such as a text cell reading yes, reach the node as the
                        // exact string the sheet displays.
                        newNode.setStringValue(new DataFormatter().formatCellValue(c),
                                               ExceptionMask.MaskEverything);
                    }
            }

    }
