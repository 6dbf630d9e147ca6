/*
 * Contract that the spreadsheet converters share: setCellValue copies a node's value into a cell
 * of a workbook, and retrieveCellValue fills a new node from a cell.
 */
package com.zenvavio.transformer.tbeans.excel.converters;

import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.SimpleNode;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Workbook;

public interface ExcelConverter
    {
        /**
         * Property key the converters use to look up the cell format string.
         */
        public static final String FORMAT = "Format";
        public static final String DEFAULT = "Default";

        void setCellValue(Cell cell, SimpleNode node, Workbook wb);

        void retrieveCellValue(Cell cell, SimpleNode newNode,
                               ReadableMessageContent messageContent)
                throws MomNodeException;
    }
