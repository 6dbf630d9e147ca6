/*
 * Converts between date-only message values and spreadsheet cells using one configured format
 * string. validateConfiguration rejects a configuration without the Format property, and
 * setProperties stores that property. The stored format is then applied as the data format of each
 * written cell and used by stringFromObject to render dates as text. Reading a cell yields a
 * java.util.Date for numeric formula results and date-formatted numeric cells, and the displayed
 * text otherwise. Text is never parsed back into a date.
 */
package com.zenvavio.transformer.tbeans.excel.converters;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.mom.ExceptionMask;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.bots.DateWithoutTime;
import com.zenvavio.transformer.tbeans.converters.AbstractDateConverter;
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
public class ExcelDateConverter extends AbstractDateConverter implements ExcelConverter
    {
        /**
         * Cell format string taken from the Format property; setCellValue and stringFromObject
         * both read it.
         */
        private String _format;

        @Override
        public void validateConfiguration(ConfigObject owner,
                                          TBeanConfiguration configuration)
            {
                // Format has no default, so a configuration lacking it is marked unusable with an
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
                // Read from the properties map, not from the configuration object that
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

                // The node must hold a DateWithoutTime or null; any other object fails the cast.
                DateWithoutTime dwt =
                        (DateWithoutTime) node.getObjectValue();
                if (dwt != null)
                    {
                        // The time-line value goes to the Date constructor, so it is taken as
                        // milliseconds since the epoch.
                        Date d = new Date(dwt.getTimeOnTimeLine());
                        cell.setCellValue(d);
                    }
                else
                    {
                        // A missing date leaves the format applied above on the cell but clears
                        // its content.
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
                        // A numeric formula result is read as a spreadsheet serial number and
                        // turned into a Date; a text, boolean or error result is kept as text.
                        if (cv.getCellType() == CellType.NUMERIC)
                            {
                                // DateUtil reads the serial number in the 1900 date system and the
                                // default time zone, so 1.5 becomes noon on 1 January 1900.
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
                        // Only numeric cells that carry a date format are read as dates; a plain
                        // 45000 in General format drops to the text branch below.
                        newNode.setObjectValue(c.getDateCellValue());
                    }
                else
                    {
                        // Text cells and numbers without a date format reach the node as the
                        // string the sheet displays.
                        newNode.setStringValue(new DataFormatter().formatCellValue(c),
                                               ExceptionMask.MaskEverything);
                    }
            }


    /**
     * Renders a DateWithoutTime with the configured format and returns null for null. A new
     * formatter is built from _format on every call.
     */
    public String stringFromObject(Object o)
        {
            if (o == null)
                {
                    return null;
                }
            DateWithoutTime dt = (DateWithoutTime)o;
            synchronized (this)
                {
                    CellDateFormatter cd = new CellDateFormatter(_format);
                    return cd.format(new Date(dt.getTimeOnTimeLine()));
                }
        }

    /**
     * Text is never accepted: every call throws, naming the rejected value.
     */
    public Object objectFromString(String value) throws
            BotConstructionException
        {
            throw new BotConstructionException("Illegal characters in Date: " +
                                               value);
        }


    }
