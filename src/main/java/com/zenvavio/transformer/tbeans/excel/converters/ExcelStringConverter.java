/*
 * Converts between string message values and spreadsheet cells. setProperties reads an optional
 * Format and an optional Formula flag after the generic string converter's own settings.
 * setCellValue writes the node's string, applying the format when one is configured.
 * retrieveCellValue takes text cells directly, takes formula cells either as formula text or as
 * their evaluated string result depending on the flag, and passes other cells on as displayed
 * text.
 */
package com.zenvavio.transformer.tbeans.excel.converters;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ExceptionMask;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.tbeans.converters.GenericStringConverter;
import com.zenvavio.transformer.tbeans.excel.CellParser;

import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellUtil;

@SuppressWarnings("Duplicates")
public class ExcelStringConverter extends GenericStringConverter implements ExcelConverter
    {
        /**
         * Optional cell format; null leaves the written cell's style unchanged.
         */
        private String _format;
        /**
         * When true, formula cells are read as their formula text instead of their result; false
         * unless the Formula property is given.
         */
        private boolean _fomula;

        @Override
        public void setProperties(ConfigObject owner,Map properties, TBeanConfiguration
                configuration)
            {
                super.setProperties(owner, properties, configuration);
                _format = (String) configuration.getPropertyValue(FORMAT);
                // The Formula property is optional; when it is absent, the flag keeps its current
                // value.
                Boolean formula = (Boolean)configuration.getPropertyValue("Formula");
                if (formula != null)
                    {
                        _fomula = formula;
                    }
            }


    @Override
    public void setCellValue(Cell cell, SimpleNode node,Workbook wb)
        {
            if(_format != null)
                {
                    CreationHelper createHelper = wb.getCreationHelper();

                    // Only runs when a format is configured.
                    CellUtil.setCellStyleProperty(cell, CellUtil.DATA_FORMAT,
                            createHelper.createDataFormat().getFormat(_format));
                }
            // The node must hold a String or null.
            String s = (String)node.getObjectValue();
            cell.setCellValue(s);
        }

    @Override
    public void retrieveCellValue(Cell c, SimpleNode newNode, ReadableMessageContent
            messageContent)
            throws MomNodeException
        {
            CellType type = c.getCellType();
            if(type == CellType.FORMULA)
                {
                    if(_fomula)
                        {
                            // The formula text is taken without evaluation, so a cell holding
                            // =SUM(A1:A3) yields SUM(A1:A3).
                            newNode.setStringValue(c.getCellFormula(),
                                                   ExceptionMask.MaskEverything);
                        }
                    else
                        {
                            CellValue cv = CellParser.getCellValue(c);
                            // Otherwise the formula is evaluated through CellParser and the string
                            // value of its result is used.
                            newNode.setObjectValue(cv.getStringValue());
                        }
                }
            else if(type == CellType.STRING)
                {
                // Text cells are passed on unchanged, without the formatter.
                newNode.setObjectValue(c.getStringCellValue());
                }
            else
                {
                    // Numbers, booleans and blanks arrive as displayed text, so 3.5 shown with
                    // format 0.00 becomes 3.50.
                    newNode.setStringValue(new DataFormatter().formatCellValue(c),
                                           ExceptionMask.MaskEverything);
                }
        }

    }
