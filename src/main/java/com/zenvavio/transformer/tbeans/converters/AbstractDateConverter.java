/*
 * Parses and formats dates without a time of day, using a message format given by the subclass.
 * setMsgFormat must run before any parsing or formatting: it records the pattern, an optional
 * exact input length, a parse formatter from DateTimeUtil and an output formatter fixed to GMT.
 * makeDateFromString checks the raw text and parses it into a DateWithoutTime, and
 * formatDateObject writes one back. Both formatters are used only inside synchronized(this)
 * blocks, since SimpleDateFormat keeps mutable state. The XML form goes through XmlDateTimeUtil
 * and ignores the configured pattern.
 */
package com.zenvavio.transformer.tbeans.converters;

import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.mom.ConverterConstraintException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.bots.DateWithoutTime;
import com.zenvavio.transformer.tbeans.Converter;
import com.zenvavio.w3c.xmlschema.WhitespaceNormalization;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

public abstract class AbstractDateConverter extends Converter {

    protected void setMsgFormat(String format, boolean validateLength) {
        _originalFormat = format;
        // Zero switches the length check off.
        _validateFormatLength = validateLength ? DateTimeUtil.workingFormatLength(format) : 0;

        _parseDf = DateTimeUtil.makeLocalDateTimeFormat(format);

        synchronized (this) {
            _outputDf = new SimpleDateFormat(format);
            _outputDf.setTimeZone(DateTimeUtil.GMT_ZONE);
        }
    }

    protected void setMsgFormat(String format) {
        setMsgFormat(format, false);
    }

    /**
     * Needs setMsgFormat first, because it changes the parse formatter; a year of 1950 makes
     * two-digit years read as 1950 to 2049.
     */
    protected void setFirstShortYear(int year) {
        GregorianCalendar gc = new GregorianCalendar(year, GregorianCalendar.JANUARY, 1);
        _parseDf.set2DigitYearStart(gc.getTime());
    }

    protected DateWithoutTime makeDateFromString(String value) throws BotConstructionException {
        int length = value.length();

        // Empty text, and text with leading or trailing whitespace, fail with the same format
        // error; a one-character value is fully covered by the leading check.
        if (length == 0) {
            throw new BotConstructionException(getErrorString());
        }
        if (Character.isWhitespace(value.charAt(0))) {
            throw new BotConstructionException(getErrorString());
        }
        if ((length > 1) && Character.isWhitespace(value.charAt(length - 1))) {
            throw new BotConstructionException(getErrorString());
        }

        // Must match length precisely if 'ValidateLength' is true for this converter
        if ((_validateFormatLength > 0) && (length != _validateFormatLength)) {
            throw (new BotConstructionException("Input value length does not match specified format: " + _originalFormat));
        }

        DateWithoutTime swt = parseGivenFormat(value);
        return swt;
    }

    protected String formatDateObject(Object o) {
        if (o == null) {
            return null;
        }
        DateWithoutTime dt = (DateWithoutTime) o;

        String s;
        synchronized (this) {
            // The time-line value is formatted in GMT, so the written day does not shift with the
            // host's zone.
            s = _outputDf.format(Long.valueOf(dt.getTimeOnTimeLine()));
        }

        return s;
    }

    private DateWithoutTime parseGivenFormat(String value) throws BotConstructionException {
        ParsePosition pp = new ParsePosition(0);
        Date dt;

        synchronized (this) {
            // Parsing reports failure through the position object instead of throwing, so success
            // is judged by its error index.
            dt = _parseDf.parse(value, pp);
        }

        // -1 means the parser recorded no error.
        if (pp.getErrorIndex() != -1) {
            throw new BotConstructionException(getErrorString());
        }

        long timeInMillis = dt.getTime();

        return new DateWithoutTime(timeInMillis);
    }

    private String getErrorString() {
        return DateTimeUtil.makeErrorMessage("date", _originalFormat);
    }

    private String _originalFormat;

    // only validate the length if > 0 
    private int _validateFormatLength;

    private SimpleDateFormat _parseDf;
    private SimpleDateFormat _outputDf;

    public String getBOTName() {
        return "Date";
    }

    public void validate(SimpleNode node) throws ConverterConstraintException {
        // no validation here
    }

    public WhitespaceNormalization getXmlWhitespaceNormalization() {
        return WhitespaceNormalization.COLLAPSE;
    }

    public Object objectFromXmlString(String value) throws BotConstructionException {
        return XmlDateTimeUtil.fromDateString(value);
    }

    public String xmlStringFromObject(Object o) {
        if (o == null) {
            return null;
        }
        return XmlDateTimeUtil.toDateString((DateWithoutTime) o);
    }

}
