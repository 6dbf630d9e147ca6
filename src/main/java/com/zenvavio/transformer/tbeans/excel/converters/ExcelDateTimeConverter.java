/*
 * Converts between date-and-time message values and spreadsheet cells using one configured format
 * string. validateConfiguration rejects a configuration without the Format property, and
 * setProperties stores that property. The stored format is then applied as the data format of each
 * written cell and used by stringFromObject to render values as text. Reading a cell gives a
 * java.util.Date for numeric formula results and date-formatted numeric cells, and the displayed
 * text otherwise. Text is never parsed back into a date-time.
 */
package com.zenvavio.transformer.tbeans.excel.converters;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.mom.ExceptionMask;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.bots.DateTime;
import com.zenvavio.transformer.tbeans.converters.AbstractDateTimeConverter;
import com.zenvavio.transformer.tbeans.excel.CellParser;

import java.util.Date;
import java.util.Map;

import org.apache.poi.ss.format.CellDateFormatter;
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
public class ExcelDateTimeConverter extends AbstractDateTimeConverter implements ExcelConverter
    {
        /**
         * Cell format string taken from the Format property; setCellValue and stringFromObject
         * both depend on it.
         */
        private String _format;

        @Override
        public void validateConfiguration(ConfigObject owner,
                                          TBeanConfiguration configuration)
            {
                // Format has no default, so a configuration without it is marked unusable with an
                // explanatory message.
                Object o = configuration.getPropertyValue(FORMAT);
                if (o == null)
                    {
                        configuration.setReferenceUnusable(FORMAT + " must" +
                                                           " be " +
                                                           "specified");
                    }
            }

        @Override
        public void setProperties(ConfigObject owner, Map properties,
                                  TBeanConfiguration configuration)
            {
                // Taken from the properties map rather than from the configuration object that
                // validateConfiguration checked.
                _format = (String) properties.get(FORMAT);
            }

        @Override
        public void setCellValue(Cell cell, SimpleNode node,Workbook wb)
            {
                CreationHelper createHelper = wb.getCreationHelper();

                // A style matching the current one plus this format is reused or created, so
                // other cells sharing the current style are unaffected.
                CellUtil.setCellStyleProperty(cell, CellUtil.DATA_FORMAT,
                        createHelper.createDataFormat().getFormat(_format));
                // The node must hold a DateTime or null; any other object fails the cast.
                DateTime dt = (DateTime) node.getObjectValue();
                if (dt != null)
                    {
                        // The Date constructor takes the time-line value as milliseconds since the
                        // epoch.
                        Date d = new Date(dt.getTimeOnTimeLine());
                        cell.setCellValue(d);
                    }
                else
                    {
                        // A missing value keeps the format set above on the cell but clears its
                        // content.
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
                        // A numeric result is a spreadsheet serial number; a text, boolean or
                        // error result is kept as text.
                        if (cv.getCellType() == CellType.NUMERIC)
                            {
                                // The serial's whole part counts days and its fraction the time of
                                // day in the default time zone, so 2.25 becomes 2 January 1900 at
                                // 06:00.
                                Date d = DateUtil.getJavaDate(cv.getNumberValue());
                                newNode.setObjectValue(d);
                            }
                        else
                            {
                                newNode.setStringValue(CellParser.getFormulaResultText(cv), ExceptionMask.MaskEverything);
                            }
                    }
                else if (type == CellType.NUMERIC && DateUtil.isCellDateFormatted(c))
                    {
                        // Only numeric cells with a date format are read as dates; other numbers
                        // fall to the text branch.
                        newNode.setObjectValue(c.getDateCellValue());
                    }
                else
                    {
                        // Text cells and plain numbers reach the node as the string the sheet
                        // displays.
                        newNode.setStringValue(new DataFormatter().formatCellValue(c),
                                               ExceptionMask.MaskEverything);
                    }
            }

    /**
     * Renders a DateTime with the configured format and returns null for null. A new formatter is
     * built from _format on every call.
     */
    public String stringFromObject(Object o)
        {
            if (o == null)
                {
                    return null;
                }
            DateTime dt = (DateTime)o;
            synchronized (this)
                {
                    CellDateFormatter cd = new CellDateFormatter(_format);
                    return cd.format(new Date(dt.getTimeOnTimeLine()));
                }
        }

    /**
     * Parsing text is not supported: every call throws, naming the rejected value.
     */
    public Object objectFromString(String value) throws
            BotConstructionException
        {
            throw new BotConstructionException("Illegal characters in DateTime: " +
                                               value);
        }

    }
