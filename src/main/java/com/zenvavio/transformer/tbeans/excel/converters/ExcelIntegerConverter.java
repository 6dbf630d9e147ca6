/*
 * Converts between integer message values and numeric spreadsheet cells. setProperties lets the
 * generic integer converter read its settings and then takes an optional Format. setCellValue
 * writes a BigInteger as a double, applying the format only when configured. retrieveCellValue
 * turns numeric formula results and non-date numeric cells into BigIntegers by dropping fractions,
 * and hands every other cell over as text.
 */
package com.zenvavio.transformer.tbeans.excel.converters;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ExceptionMask;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.tbeans.converters.GenericIntegerConverter;
import com.zenvavio.transformer.tbeans.excel.CellParser;

import java.math.BigDecimal;
import java.math.BigInteger;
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
public class ExcelIntegerConverter extends GenericIntegerConverter implements ExcelConverter
    {
    /**
     * Optional cell format; when null, writing a cell leaves its style as it is.
     */
    private String _format;

    @Override
    public void setProperties(ConfigObject owner,Map properties, TBeanConfiguration configuration)
        {
        super.setProperties(owner, properties, configuration);
        // Read from the configuration object; no value keeps the format null.
        _format = (String) configuration.getPropertyValue(FORMAT);
        }

    @Override
    public void setCellValue(Cell cell, SimpleNode node,Workbook wb)
        {
        if(_format != null)
            {
            CreationHelper createHelper = wb.getCreationHelper();

            // A style matching the previous one plus this format is reused or created, so other
            // cells sharing the previous style keep their format.
            CellUtil.setCellStyleProperty(cell, CellUtil.DATA_FORMAT,
                    createHelper.createDataFormat().getFormat(_format));
            }

        // The node must hold a BigInteger or null.
        BigInteger bi = (BigInteger) node.getObjectValue();
        if (bi != null)
            {
                // Integers above 2^53 can't be held exactly in a double: 9007199254740993 is
                // written as 9007199254740992.
                double d = bi.doubleValue();
                cell.setCellValue(d);
        }
        else
            {
                // A missing value clears the cell instead of writing 0.
                cell.setCellValue((RichTextString) null);
            }
        }

    @Override
    public void retrieveCellValue(Cell c, SimpleNode newNode, ReadableMessageContent
            messageContent)
            throws MomNodeException
        {
            CellType type = c.getCellType();
            if(type == CellType.FORMULA)
                {
                    CellValue cv = CellParser.getCellValue(c);
                    // A formula result is cut to an integer: fractions are dropped toward zero, so 2.9
                    // becomes 2, and values outside the int range are kept as they are. A text,
                    // boolean or error result is kept as text, not read as 0.
                    if (cv.getCellType() == CellType.NUMERIC)
                        {
                            newNode.setObjectValue(
                                    new BigDecimal(Double.toString(cv.getNumberValue())).toBigInteger());
                        }
                    else
                        {
                            newNode.setStringValue(CellParser.getFormulaResultText(cv), ExceptionMask.MaskEverything);
                        }
                }
            else if(type == CellType.NUMERIC && !DateUtil.isCellDateFormatted(c))
                {
                    double d = c.getNumericCellValue();
                // The double goes through its decimal text before truncation, so -2.9 gives -2,
                // and 1.0E20 gives 100000000000000000000.
                newNode.setObjectValue(new BigDecimal(Double.toString(d)).toBigInteger());
                }
            else
                {
                    // Text, boolean, blank and date-formatted cells reach the node as their
                    // displayed string.
                    newNode.setStringValue(new DataFormatter().formatCellValue(c),
                                           ExceptionMask.MaskEverything);
                }
        }

    }
