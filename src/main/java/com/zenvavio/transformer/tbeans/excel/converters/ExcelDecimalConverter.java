/*
 * Converts between decimal message values and numeric spreadsheet cells. setProperties first lets
 * the generic decimal converter read its settings, then takes an optional Format. setCellValue
 * writes a BigDecimal as a double, applying the format only when one is configured.
 * retrieveCellValue reads numeric formula results and non-date numeric cells as numbers, and
 * passes every other cell on as text.
 */
package com.zenvavio.transformer.tbeans.excel.converters;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ExceptionMask;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.tbeans.converters.GenericDecimalConverter;
import com.zenvavio.transformer.tbeans.excel.CellParser;

import java.math.BigDecimal;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellUtil;

@SuppressWarnings("Duplicates")
public class ExcelDecimalConverter extends GenericDecimalConverter implements ExcelConverter
    {
        /**
         * Optional cell format; null means the cell's style is left untouched.
         */
        private String _format;

        @Override
        public void setProperties(ConfigObject owner, Map properties,
                                  TBeanConfiguration configuration)
            {
                // The parent's settings are read first, then the format.
                super.setProperties(owner,properties,configuration);
                // Read from the configuration object; a missing Format is allowed here and simply
                // stays null.
                _format = (String) configuration.getPropertyValue(FORMAT);
            }

        @Override
        public void setCellValue(Cell cell, SimpleNode node,Workbook wb)
            {
                if(_format != null)
                    {
                        CreationHelper createHelper = wb.getCreationHelper();

                        // A style matching the previous one plus this format is reused or created,
                        // so other cells sharing the previous style keep their format.
                        CellUtil.setCellStyleProperty(cell, CellUtil.DATA_FORMAT,
                                createHelper.createDataFormat().getFormat(_format));
                    }
                // The node must hold a BigDecimal or null.
                BigDecimal bd = (BigDecimal)node.getObjectValue();
                if (bd != null)
                    {
                        // Cells store doubles, so digits beyond double precision are rounded:
                        // 12345678901234567890.5 is written as about 1.2345678901234567E19.
                        double d = bd.doubleValue();
                        cell.setCellValue(d);
                    }
                else
                    {
                        // A missing value clears the cell's content instead of writing 0.
                        cell.setCellValue((RichTextString) null);
                    }
            }

        @Override
        public void retrieveCellValue(Cell c, SimpleNode newNode,
                                      ReadableMessageContent messageContent)
                throws MomNodeException
            {
                CellType type = c.getCellType();
                if(type == CellType.FORMULA)
                    {
                        CellValue cv = CellParser.getCellValue(c);
                        // A text, boolean or error result is kept as text, not read as 0.
                        if (cv.getCellType() == CellType.NUMERIC)
                            {
                                newNode.setObjectValue(
                                        cv.getNumberValue());
                            }
                        else
                            {
                                newNode.setStringValue(CellParser.getFormulaResultText(cv), ExceptionMask.MaskEverything);
                            }
                    }
                else if(type == CellType.NUMERIC && !DateUtil.isCellDateFormatted(c))
                    {
                        // Date-formatted numbers are excluded above, so a date cell reaches the
                        // node as its displayed text, not as its serial number.
                        double d = c.getNumericCellValue();
                        newNode.setObjectValue(d);
                    }
                else
                    {
                        // Text, boolean, blank and date cells are handed over as the string the
                        // sheet displays.
                        newNode.setStringValue(new DataFormatter().formatCellValue(c),
                                               ExceptionMask.MaskEverything);
                    }
            }

    }
