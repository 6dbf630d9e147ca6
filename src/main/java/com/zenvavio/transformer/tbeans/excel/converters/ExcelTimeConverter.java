/*
 * Converts between time-of-day message values and spreadsheet cells using one configured format
 * string. validateConfiguration rejects a configuration without the Format property, and
 * setProperties stores that property. setCellValue writes a time as a fraction of a day with that
 * format applied. stringFromObject renders a time as text through the same format after
 * removeUnwantedCharacters strips parts the formatter is not given. Reading a cell yields a
 * java.util.Date for numeric formula results and date-formatted numeric cells, and displayed text
 * otherwise; text is never parsed back.
 */
package com.zenvavio.transformer.tbeans.excel.converters;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.mom.ExceptionMask;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.bots.TimeWithoutDate;
import com.zenvavio.transformer.tbeans.converters.AbstractTimeConverter;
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
public class ExcelTimeConverter extends AbstractTimeConverter implements ExcelConverter
    {
        /**
         * Cell format string from the Format property, used both as the cell's data format and,
         * after cleaning, by stringFromObject.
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
                // Taken from the properties map rather than the configuration object checked in
                // validateConfiguration.
                _format = (String) properties.get(FORMAT);
            }

        @Override
        public void setCellValue(Cell cell, SimpleNode node,Workbook wb)
            {
                // The format is applied before the value is known, so a null time still leaves the
                // format on the cell.
                CreationHelper createHelper = wb.getCreationHelper();

                // A style matching the current one plus this format is reused or created, so
                // other cells sharing the current style are unaffected.
                CellUtil.setCellStyleProperty(cell, CellUtil.DATA_FORMAT,
                        createHelper.createDataFormat().getFormat(_format));

                // The node must hold a TimeWithoutDate or null.
                TimeWithoutDate twd =
                        (TimeWithoutDate) node.getObjectValue();
                if (twd != null)
                    {
                        // The time goes into the cell by way of its text form.
                        String s = twd.toString();
                        if(s.contains("."))
                            {
                                // Everything from the first dot on is cut, so a text of
                                // 12:30:15.250 becomes 12:30:15 and fractions of a second are
                                // lost.
                                s = s.substring(0,s.indexOf("."));
                            }
                        // DateUtil turns the clock text into a fraction of a day: 12:30:15 is
                        // 45015 of 86400 seconds, about 0.5210.
                        double d = DateUtil.convertTime(s);
                        cell.setCellValue(d);
                    }
                else
                    {
                        // A missing time clears the cell's content.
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
                        // A numeric formula result is read as a serial date, so a time-only value
                        // comes back as a Date on the spreadsheet base date; a text, boolean or
                        // error result is kept as text.
                        if (cv.getCellType() == CellType.NUMERIC)
                            {
                                // A time-only serial such as 0.5 comes back as noon on the
                                // spreadsheet base date in the default time zone.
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
                        // Only numeric cells carrying a date or time format are read here; other
                        // numbers fall to the text branch.
                        newNode.setObjectValue(c.getDateCellValue());
                    }
                else
                    {
                        // Text cells and numbers without a date format reach the node as their
                        // displayed string.
                        newNode.setStringValue(new DataFormatter().formatCellValue(c),
                                               ExceptionMask.MaskEverything);
                    }
            }


    /**
     * Renders a TimeWithoutDate through the cleaned format and returns null for null. A new
     * formatter is built on every call.
     */
    public String stringFromObject(Object o)
        {
            if (o == null)
                {
                    return null;
                }
            TimeWithoutDate dt = (TimeWithoutDate)o;
            synchronized (this)
                {
                    // The format is cleaned before it is handed to the formatter, for example
                    // [Red]hh:mm;@ becomes hh:mm.
                    CellDateFormatter cd = new CellDateFormatter(removeUnwantedCharacters(_format));
                    return cd.format(new Date(dt.getTimeOnTimeLine()));
                }
        }

    /**
     * Removes every ";@" (text format section) and, when the format holds
     * a "[...]" section, everything up to and including the first "]",
     * unless that "]" is the last character.
     *
     * @param format the format to parse and remove characters from
     * @return the cleaned format
     */
    private String removeUnwantedCharacters(String format)
        {
            // Each ;@ occurrence is dropped first, so [Red]hh:mm;@ becomes [Red]hh:mm.
            String f = format.replace(";@","");
            if(f.contains("[") && f.contains("]"))
                {
                    // The first ] is used even if it comes before any [; in [Red]hh:mm it sits at
                    // index 4.
                    int index = f.indexOf("]");
                    // Index 4 is below the last index 9, so the cut keeps hh:mm; a format ending
                    // in its first ], such as hh:mm[Red], is kept whole.
                    if(index<f.length()-1)
                        {
                            f = f.substring(index+1);
                        }
                }
            return f;
        }

    public Object objectFromString(String value) throws
            BotConstructionException
        {
            // Text is never accepted: every call throws, naming the rejected value.
            throw new BotConstructionException("Illegal characters in Time: " +
                                               value);
        }

    }
