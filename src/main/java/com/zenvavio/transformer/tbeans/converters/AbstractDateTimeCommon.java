/*
 * Shares the parsing and formatting of configured date/time patterns among converters for a
 * TemporalValue type D, which subclasses build through makeTransDateTime. setMsgFormat must run
 * first: it records the pattern and, when the pattern ends in more than three 'S', shortens it for
 * SimpleDateFormat and keeps the fraction width for separate handling. Parsing runs
 * makeGenericDateTimeFromString, then parseGivenFormat, then parsePicos and addPicosToTime for
 * long fractions. Formatting runs formatDateTimeObject and then formatZonedTime, which picks the
 * output zone from FormatZone. Both formatters are shared fields, so every use is wrapped in
 * synchronized(this).
 */
package com.zenvavio.transformer.tbeans.converters;

import com.zenvavio.transformer.dad.FormatSpecificationTraitKey;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.mom.ConverterConstraintException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.bots.TemporalValue;
import com.zenvavio.transformer.tbeans.Converter;
import com.zenvavio.transformer.tbeans.propertytypes.EnumPropertyValue;
import com.zenvavio.w3c.xmlschema.WhitespaceNormalization;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AbstractDateTimeCommon<D extends TemporalValue> extends Converter {

    /**
     * Enumeration defining the set of values supported by
     * the property OutputTimeZone on this converter. 
     */
    public static enum FormatZone { Local,WallClock,UTC };
    
    AbstractDateTimeCommon(String type) {
        this._type = type;
    }
    
    /**
     * Checks Format in order and reports only the first failure: a missing value makes the whole
     * reference unusable; next comes a working length above a configured width; then a match of
     * the given pattern against the format with DateTimeUtil.removeLiterals applied; last, whether
     * SimpleDateFormat accepts the pattern at all.
     */
    protected void validateGenericConfiguration(TBeanConfiguration configuration,Pattern pat) {
        Object o = configuration.getPropertyValue(FORMAT_NAME);
        if (o == null) {
            configuration.setReferenceUnusable("Format must be specified");
        } else {
            String s = (String) o;
            int checkLength = FixedWidthAssistant
                    .validateOptionalLength(configuration);
            if (checkLength > 0
                    && DateTimeUtil.workingFormatLength(s) > checkLength) {
                configuration.setPropertyUnusable(FORMAT_NAME,
                        "Format length greater than maximum specified: "
                                + checkLength);
            } else {
                Matcher m = pat.matcher(DateTimeUtil.removeLiterals(s));
                // A match marks the format as illegal, so the pattern passed in describes
                // forbidden content.
                if (m.matches()) {
                    configuration.setPropertyUnusable(FORMAT_NAME, "Format contains illegal characters");
                } else {
                    try {
                        // The formatter is built only to see whether the constructor rejects the
                        // pattern.
                        new SimpleDateFormat(s);
                    } catch (IllegalArgumentException iae) {
                        configuration
                        .setPropertyUnusable(FORMAT_NAME, "Format contains illegal characters");
                    }
                }
            }
        }
    }

    public void validate(SimpleNode node) throws ConverterConstraintException {
        // no validation here
    }

    public WhitespaceNormalization getXmlWhitespaceNormalization() {
        return WhitespaceNormalization.COLLAPSE;
    }

    protected abstract D makeTransDateTime(long timeInMillis, Long picoSeconds);

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getFormatSpecificationTrait(FormatSpecificationTraitKey<T> key) {
        if (key == FormatSpecificationTraitKey.DATE_FORMAT) {
            // The format is reported only after setMsgFormat has run; before that, and for every
            // other key, the result is null.
            if (_parseDf != null) {
                return (T) _originalFormat;
            }
        }
        return null;
    }
 
    protected void setMsgFormat(String format, boolean validateLength) {
        _originalFormat = format;
        _validateFormatLength = validateLength ? DateTimeUtil
                .workingFormatLength(format) : 0;
        // -1 means parsing never cuts the input.
        _truncateSecondsAt = -1;
        if (format.endsWith("SSS")) {
            int formatLength = format.length();
            int idx;
            // The last three characters are known to be 'S', so the scan starts just before them
            // and stops at the first other character, or at -1 if the whole pattern is 'S'.
            for (idx = formatLength - MILLI_DIGITS - 1; idx >= 0; idx--) {
                if (format.charAt(idx) != 'S') {
                    break;
                }
            }
            
            // seconds fraction is supplied within the message description
            _fractionDigits = formatLength - idx - 1;
            if (_fractionDigits > MILLI_DIGITS) {
                // Fractions longer than milliseconds are kept out of SimpleDateFormat; the example
                // pattern becomes "yyyyMMddHHmmss".
                format = format.substring(0, formatLength - _fractionDigits);
                if (format.endsWith("s")) {
                    // When seconds end the shortened pattern, the input is cut at 14 so the parser
                    // sees only the seconds digits and the fraction is left for parsePicos; for
                    // "HH:mm:ss.SSSSSS" the pattern ends in "." and no cut is set.
                    _truncateSecondsAt = format.length();
                }
            }
        }

        _parseDf = DateTimeUtil.makeLocalDateTimeFormat(format);
        _outputDf = new SimpleDateFormat(format);
    }

    protected void setMsgFormat(String format) {
        setMsgFormat(format, false);
    }
    
    public static final String FORMAT_NAME = "Format";
    protected static final String VALIDATE_LENGTH = "ValidateInputLength";
    private static final String NAME_OUTPUT_ZONE = "OutputTimeZone";
    
    protected FormatZone setOutputTimeZone(Map properties) {
        // property is optional
        EnumPropertyValue option = (EnumPropertyValue) properties.get(NAME_OUTPUT_ZONE);
        if (option == null) {
            return FormatZone.Local;
        } else {
            return ((FormatZone) (option.getEnumValue()));
        }
    }

    protected D makeGenericDateTimeFromString(String value)
            throws BotConstructionException {
        int length = value.length();

        // Empty text, and text with leading or trailing whitespace, all fail with the same format
        // error.
        if (length == 0) {
            throw new BotConstructionException(getErrorString());
        }

        if (Character.isWhitespace(value.charAt(0))) {
            throw new BotConstructionException(getErrorString());
        }

        if ((length > 1) && Character.isWhitespace(value.charAt(length - 1))) {
            throw new BotConstructionException(getErrorString());
        }

        // Must match length precisely if 'ValidateLength' is true for this
        // converter
        if ((_validateFormatLength > 0) && (length != _validateFormatLength)) {
            throw (new BotConstructionException("Input value length does not match specified format: " + _originalFormat));
        }

        D swt = parseGivenFormat(value);
        return swt;
    }

    /**
     * Formats a temporal value for the given output time zone.
     * @return the string representation of the date
     */
    protected String formatDateTimeObject(Object o,FormatZone fz) {
        if (o == null) {
            return null;
        }
        TemporalValue dt = (TemporalValue) o;

        // For fractions longer than milliseconds, whole seconds come from the shortened pattern,
        // and the value supplies the fraction text with _fractionDigits digits.
        if (_fractionDigits > MILLI_DIGITS) {
            StringBuilder sb = new StringBuilder();
            // formatZonedTime changes the shared formatter's zone, so setting the zone and
            // formatting must happen under one lock.
            synchronized (this) {
                sb.append(formatZonedTime(dt.getWholeSecondTimeLineTime(),dt.getTimeZone(),fz));
            }
            sb.append(dt.getSecondFractionAsString(_fractionDigits));
            return sb.toString();
        } else {
            String s;
            synchronized (this) {
                s =  formatZonedTime(dt.getTimeOnTimeLine(),dt.getTimeZone(),fz);
            }
            return s;
        }
    }

    private D parseGivenFormat(String value) throws BotConstructionException {
        ParsePosition pp = new ParsePosition(0);
        Date dt;

        synchronized (this) {
            // Only values longer than the cut point are cut; shorter ones are parsed whole and
            // fail normally.
            if ((_truncateSecondsAt > -1)
                    && (value.length() > _truncateSecondsAt)) {
                dt = _parseDf.parse(value.substring(0, _truncateSecondsAt), pp);
            } else {
                dt = _parseDf.parse(value, pp);
            }
        }

        if (pp.getErrorIndex() != -1) {
            throw new BotConstructionException(getErrorString());
        }

        long timeInMillis = dt.getTime();
        Long parsedPicos = null;
        int pos = pp.getIndex();
        // Text left after the parsed pattern is allowed only as an extended fraction; otherwise
        // the whole value must be consumed, and the picoseconds stay null.
        if ((pos < value.length()) && (_fractionDigits > MILLI_DIGITS)) {
            parsedPicos = parsePicos(value, pos);
            timeInMillis = addPicosToTime(timeInMillis, parsedPicos);
        } else if (pos < value.length()) {
            throw new BotConstructionException(getErrorString());
        } else {
            parsedPicos = null;
        }

        return makeTransDateTime(timeInMillis, parsedPicos);
    }

    private long parsePicos(String value, int pos) throws BotConstructionException {
        long picos = 0;
        int cnt = 0;
        int maxLen = value.length();
        // Reads at most _fractionDigits characters, and fewer if the value ends first; every one
        // must be a digit.
        while (pos < maxLen && cnt < _fractionDigits) {
            char ch = value.charAt(pos++);
            if (Character.isDigit(ch)) {
                // cnt counts every digit read, but only the first PICO_DIGITS of them add to the
                // value.
                if (cnt++ < DateTimeUtil.PICO_DIGITS) { // after 12 chars then it is simply truncated
                    picos = picos * 10;
                    picos += ch - '0';
                }
            } else {
                throw new BotConstructionException(getErrorString());
            }
        }

        // Characters beyond the fraction width are an error.
        if (pos < maxLen) {
            throw new BotConstructionException(getErrorString());
        } else {
            // Scales a short fraction up to full picoseconds: with six digits "123456", six more
            // multiplications give 123456000000, and "12" gives 120000000000.
            while (cnt++ < DateTimeUtil.PICO_DIGITS) { // add zeros to picos if expecting optional last
                // digits
                picos = picos * 10;
            }
        }
        return picos;
    }

    private long addPicosToTime(long timeInMillis, long picos) {
        // 123456000000 / 10^9 gives 123 milliseconds, which replace the parsed time's millisecond
        // field; the finer digits survive only in the picosecond value passed to
        // makeTransDateTime.
        int millis = (int) (picos / DateTimeUtil.MILLI_PICO_CVT); // 10^9
        GregorianCalendar gc = new GregorianCalendar(0, 0, 0);
        gc.setTimeInMillis(timeInMillis);
        gc.set(GregorianCalendar.MILLISECOND, millis);
        return gc.getTimeInMillis();
    }   

    private String formatZonedTime(long time,TimeZone tz, FormatZone fz) {
        // Local uses the host zone, UTC uses GMT, and WallClock uses the value's own zone, falling
        // back to the host zone when the value has none.
        switch (fz) {
            case Local:
                _outputDf.setTimeZone(DateTimeUtil.LOCAL_TIME_ZONE);
                break;
            case UTC:
                _outputDf.setTimeZone(DateTimeUtil.GMT_ZONE);
                break;
            case WallClock:
                _outputDf.setTimeZone(tz==null?DateTimeUtil.LOCAL_TIME_ZONE:tz);
         } 
        return _outputDf.format(Long.valueOf(time));
    }

    private String getErrorString() {
        return DateTimeUtil.makeErrorMessage(_type, _originalFormat);
    }

    private String _originalFormat;
    private int _validateFormatLength; // only validate the length if > 0
    private SimpleDateFormat _parseDf;
    private SimpleDateFormat _outputDf;
    /**
     * Length of the format's trailing 'S' run, set only when the format ends in "SSS"; above
     * MILLI_DIGITS, fractions bypass SimpleDateFormat.
     */
    private int _fractionDigits;
    /**
     * Set to -1 when no cut applies.
     */
    private int _truncateSecondsAt; // this may be offset into the string
    /**
     * The type word used in error messages, such as "date/time".
     */
    private String _type;

    /**
     * Fractions of up to this many digits are left to SimpleDateFormat's millisecond field.
     */
    private static final int MILLI_DIGITS = 3;
}
