package com.ellaria.translator.tbeans.json.converters;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.mom.bots.DateTime;
import com.zenvavio.transformer.tbeans.converters.AbstractDateTimeConverter;
import com.zenvavio.transformer.tbeans.converters.DateTimeCalendar;
import com.zenvavio.transformer.tbeans.converters.DateTimeUtil;
import com.zenvavio.transformer.tbeans.propertytypes.OptionPropertyValue;

import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * There's a weird JSON date representation used by MS that looks like this;
 * <p>
 * "/Date(10000000000)/"
 * or
 * "/Date(1000000000-0500)/"
 */
public class MicrosoftJSONDateTimeConverter extends AbstractDateTimeConverter {

    /**
     * ALWAYS writes the offset on every value, NEVER omits it, and NON_UTC writes it only when it
     * is not zero.
     */
    private enum TZ_OFFSET_FORMAT {ALWAYS, NEVER, NON_UTC}

    private static final String PREFIX = "/Date(";
    private static final String SUFFIX = ")/";
    // Loose numeric match.
    // Allow a negative sign,
    // followed by at least one digit,
    // followed by an optional 4 digit tz offset
    private static final Pattern NUMERIC = Pattern.compile("-?\\d+([+-]\\d\\d\\d\\d)?");
    /**
     * Stays NON_UTC unless setProperties reads "Always" or "Never"; a missing or unrecognised
     * option value keeps this default.
     */
    private TZ_OFFSET_FORMAT _outputOffset = TZ_OFFSET_FORMAT.NON_UTC;

    // Configuration
    private static final String NAME_OUTPUT_TZ_OFFSET = "OutputTZOffset";
    private static final String NAME_ALWAYS = "Always";
    private static final String NAME_NEVER = "Never";
    private static final int MILLIS_PER_MINUTE = 60000;
    private static final int MINS_PER_HOUR = 60;

    /**
     * @see Converter#setProperties(ConfigObject, Map, TBeanConfiguration)
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public void setProperties(final ConfigObject ownerConfigObject, final Map propertiesMap,
                              final TBeanConfiguration owner) {
        super.setProperties(ownerConfigObject, propertiesMap, owner);

        // Default value Non UTC is set in memory member
        OptionPropertyValue formatOffset = (OptionPropertyValue) propertiesMap
                .get(NAME_OUTPUT_TZ_OFFSET);

        // When value Always is selected, the output XML DateTime Text shows the
        // Time Zone Offset in all cases.
        if (formatOffset != null) {
            if (NAME_ALWAYS.equals(formatOffset.value)) {
                _outputOffset = TZ_OFFSET_FORMAT.ALWAYS;
            } else if (NAME_NEVER.equals(formatOffset.value)) {
                _outputOffset = TZ_OFFSET_FORMAT.NEVER;
            }
        }

    }

    @Override
    public Object objectFromString(String s) throws BotConstructionException {
        // Messages are in the form "/Date(nnnnnnnnn)/" or "/Date(nnnnnnnnn+ZZZZ)/"
        if (s.startsWith(PREFIX) && s.endsWith(SUFFIX)) {
            // Strips the "/Date(" and ")/" wrapper, so "/Date(1000-0500)/" leaves "1000-0500".
            String ds = s.substring(PREFIX.length(), s.length() - SUFFIX.length());
            // String is now:
            //    "nnnnnnnnnn"
            //    "-nnnnnnnnnn"
            // or "nnnnnnnnnn+ZZZZ"
            // or "nnnnnnnnnn-ZZZZ"
            Matcher m = NUMERIC.matcher(ds);
            // The whole inner text must match, so spaces or a decimal point are rejected here and
            // never reach parseLong.
            if (m.matches()) {
                String tzString = null;
                TimeZone tz = null;
                // Find the last or terminal "+" or "-" - if there is one
                int tzOffIdx = ds.lastIndexOf('+');
                // A '-' is searched for only when there is no '+'. For "-1000-0500" the last '-'
                // is at index 5, which splits off "-0500".
                if (tzOffIdx == -1) tzOffIdx = ds.lastIndexOf('-');
                // A leading "-" is the sign of the millis, not an offset
                if (tzOffIdx > 0) {
                    // Found a TimeZone substring
                    // Lexical form here is "+nnnn" or "-nnnn" where the TZ
                    // is minutes on either side of Zulu.
                    tzString = ds.substring(tzOffIdx);
                    // The offset string is kept alongside the TimeZone and handed to the calendar
                    // as well.
                    tz = DateTimeUtil.timeZoneFromOffsetString(tzString);
                    // Drops the offset, so only the millisecond count is left for parsing.
                    ds = ds.substring(0, tzOffIdx);
                }
                // A digit run too long for a long still passes the pattern, and parseLong then
                // throws NumberFormatException, not BotConstructionException.
                long millis = Long.parseLong(ds);
                DateTimeCalendar cal =
                        new DateTimeCalendar(tz, tzString);
                cal.setTimeInMillis(millis);
                return new DateTime(cal);
            } else {
                // Reached when the text between the wrapper is not a signed integer with an
                // optional four digit offset.
                throw new BotConstructionException("Illegal Date value");
            }

        } else {
            // Reached when the wrapper is missing; a null argument fails earlier, on startsWith.
            throw new BotConstructionException("Illegal Date format");
        }

    }

    @Override
    public String stringFromObject(Object o) {

        // A value that is not a DateTime is written as "/Date(0)/" and never throws.
        long millis = 0;
        int offset = 0;
        if (o instanceof DateTime) {
            DateTime dt = (DateTime) o;
            millis = dt.getTimeOnTimeLine();
            TimeZone tz = dt.getTimeZone();
            if (tz != null) {
                // The offset is taken at the instant itself, so daylight saving time shifts it.
                offset = tz.getOffset(dt.getTimeOnTimeLine());
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append(PREFIX);
        sb.append(millis);
        // NEVER has no case, so it writes the millis alone.
        switch (_outputOffset) {
            case ALWAYS:
                sb.append(offsetToString(offset));
                break;
            case NON_UTC:
                if (offset != 0) {
                    sb.append(offsetToString(offset));
                }
                break;
        }
        sb.append(SUFFIX);
        return sb.toString();
    }

    /**
     * Converts a millisecond offset to "+hhmm" or "-hhmm". For example, -18000000 ms is 300
     * minutes, which gives "-0500".
     */
    private String offsetToString(final int offset) {
        StringBuilder sb = new StringBuilder();
        // A zero offset is written as "+0000".
        sb.append(offset < 0 ? '-' : '+');
        // Any seconds left over are truncated by the integer division.
        int mins = Math.abs(offset) / MILLIS_PER_MINUTE;
        int hh = mins / MINS_PER_HOUR;
        if (hh < 10) {
            sb.append('0');
        }
        sb.append(hh);
        int mm = mins % MINS_PER_HOUR;
        if (mm < 10) {
            sb.append('0');
        }
        sb.append(mm);
        return sb.toString();
    }
}
