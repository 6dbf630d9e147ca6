/*
 * Exercises the date, time and date-time values that XmlDateTimeUtil parses from XML schema
 * strings, together with the BOT adapters that convert values between Java classes and JDBC. The
 * nested groups cover time zones, where setting a zone keeps the wall clock and re-expressing
 * keeps the instant. They also cover second fractions finer than nanoseconds, splitting and
 * joining dates and times, and adapter lookup, conversion, comparison and binding.
 */
package com.zenvavio.transformer.mom.bots;

import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.tbeans.converters.DateTimeUtil;
import com.zenvavio.transformer.tbeans.converters.XmlDateTimeUtil;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import static org.junit.jupiter.api.Assertions.*;

class BotValuesTest
{
    /**
     * The fixed -05:00 target of the set and re-express calls; its text is passed alongside
     * because those methods take both the zone and its string.
     */
    private static final TimeZone MINUS_5 = DateTimeUtil.timeZoneFromOffsetString("-05:00");

    /**
     * These three helpers only shorten the parse calls; a string the parser rejects surfaces as
     * BotConstructionException.
     */
    private static DateTime dateTime(String s) throws BotConstructionException
    {
        return XmlDateTimeUtil.fromDateTimeString(s);
    }

    private static DateWithoutTime date(String s) throws BotConstructionException
    {
        return XmlDateTimeUtil.fromDateString(s);
    }

    private static TimeWithoutDate time(String s) throws BotConstructionException
    {
        return XmlDateTimeUtil.fromTimeString(s);
    }

    /**
     * Leniently normalised, month 00 of 2024 would become December 2023; the parse has to report
     * it instead.
     */
    @Test
    void zeroMonthIsRejectedRatherThanRolledIntoThePreviousYear()
    {
        // the end-of-day time makes the calendar normalise its fields leniently
        assertThrows(BotConstructionException.class, () -> dateTime("2024-00-10T24:00:00"));
    }

    @Nested
    class TimeZones
    {
        @Test
        void dateTimesCompareByInstantAcrossZones() throws Exception
        {
            // 10:00 at +02:00 and 08:00Z are the same instant, so compareTo gives 0 though the
            // wall clocks differ; one second earlier gives a negative result.
            assertEquals(0, dateTime("2024-03-05T10:00:00+02:00").compareTo(dateTime("2024-03-05T08:00:00Z")));
            assertTrue(dateTime("2024-03-05T09:59:59+02:00").compareTo(dateTime("2024-03-05T08:00:00Z")) < 0);
        }

        @Test
        void settingZoneKeepsWallClockWhileReExpressingKeepsInstant() throws Exception
        {
            DateTime dt = dateTime("2024-03-05T10:00:00+02:00");
            // setTimeZone keeps 10:00 and swaps the offset, so the instant moves from 08:00Z to
            // 15:00Z.
            DateTime set = dt.setTimeZone(MINUS_5, "-05:00");
            // reExpressTimeZone keeps the instant: 08:00Z seen at -05:00 is 03:00.
            DateTime moved = dt.reExpressTimeZone(MINUS_5, "-05:00");

            assertEquals("2024-03-05T10:00:00-05:00", set.toString());
            assertNotEquals(0, set.compareTo(dt));
            assertEquals("2024-03-05T03:00:00-05:00", moved.toString());
            assertEquals(0, moved.compareTo(dt));
            // Clearing the zone keeps the wall-clock fields and drops only the offset.
            assertEquals("2024-03-05T10:00:00", dt.clearTimeZone().toString());
            assertFalse(dt.clearTimeZone().isTimeZoned());
        }

        @Test
        void datesKeepTheirDayWhenZoneIsSetAndMoveWithTheStartOfDayWhenReExpressed() throws Exception
        {
            DateWithoutTime d = date("2024-03-05+05:00");

            // Setting the zone replaces the suffix only; the day stays the 5th.
            assertEquals("2024-03-05-05:00", d.setTimeZone(MINUS_5, "-05:00").toString());
            assertEquals("2024-03-05", d.clearTimeZone().toString());
            // midnight at +05:00 is 19:00 of the day before in UTC
            assertEquals("2024-03-04Z", d.reExpressTimeZone(DateTimeUtil.GMT_ZONE, "Z").toString());
        }

        @Test
        void timeReExpressedIntoThePreviousDayStillOrdersByTimeOfDay() throws Exception
        {
            // 01:00Z is 20:00 of the day before at -05:00
            TimeWithoutDate moved = time("01:00:00Z").reExpressTimeZone(MINUS_5, "-05:00");

            assertEquals("20:00:00-05:00", moved.toString());
            // 20:00 sorts after 19:00 at the same offset, although the re-expression crossed into
            // the previous day.
            assertTrue(moved.compareTo(time("19:00:00-05:00")) > 0);
        }

        @Test
        void datesCompareByTheInstantTheirDaysBegin() throws Exception
        {
            // the 5th at +14:00 begins two hours before the 4th at -12:00
            assertTrue(date("2024-03-05+14:00").compareTo(date("2024-03-04-12:00")) < 0);
            // With equal zones the later day is greater, and two equal unzoned dates compare as 0.
            assertTrue(date("2024-03-05Z").compareTo(date("2024-03-04Z")) > 0);
            assertEquals(0, date("2024-03-05").compareTo(date("2024-03-05")));
        }

        @Test
        void unzonedValuesHaveNoZoneText() throws Exception
        {
            DateWithoutTime d = date("2024-03-05");
            assertFalse(d.isTimeZoned());
            // An unzoned value gives an empty zone string, and its text has no suffix.
            assertEquals("", d.getTimeZoneString());
            assertEquals("2024-03-05", d.toString());
            assertEquals(2024, d.getYear());
        }
    }

    @Nested
    class SecondFractions
    {
        @Test
        void fractionBeyondNanosecondsIsKeptAndOrdersEqualMilliseconds() throws Exception
        {
            // Of the twelve fraction digits, getNanoSeconds holds the first nine, 123456789, while
            // all twelve are kept for the text form.
            DateTime fine = dateTime("2024-03-05T10:00:00.123456789012Z");

            assertEquals(123456789, fine.getNanoSeconds());
            assertEquals("123456789012", fine.getSecondFractionAsString());
            assertEquals("2024-03-05T10:00:00.123456789012Z", fine.toString());
            // .123 is 123000000 ns, below 123456789 ns, so the shorter fraction sorts first.
            assertTrue(dateTime("2024-03-05T10:00:00.123Z").compareTo(fine) < 0);
            // extractTime carries over both the full fraction and the zone.
            assertEquals("10:00:00.123456789012Z", fine.extractTime().toString());
        }

        @Test
        void timestampsCarryNanosecondsBothWays() throws Exception
        {
            DateTimeBOT bot = new DateTimeBOT();
            // The Timestamp holds all nine fraction digits in its nanos; objectFromObject turns it
            // back into a DateTime.
            Timestamp ts = (Timestamp) bot.sqlFromTransformer(dateTime("2024-03-05T10:00:00.123456789Z"));
            assertEquals(123456789, ts.getNanos());

            DateTime back = (DateTime) bot.objectFromObject(ts);
            // Only nine digits survive the Timestamp round trip, and the value still equals the
            // original instant.
            assertEquals("123456789", back.getSecondFractionAsString());
            assertEquals(0, back.compareTo(dateTime("2024-03-05T10:00:00.123456789Z")));
        }
    }

    @Nested
    class DatePlusTime
    {
        @Test
        void dateCombinedWithTimeIsTheDateTimeAtThatInstant() throws Exception
        {
            // The zoneless date takes the time's +02:00 offset, so the result is 08:30:00.5 in
            // UTC.
            DateTime joined = date("2024-03-05").combineWithTime(time("10:30:00.5+02:00"));

            assertEquals("2024-03-05T10:30:00.5+02:00", joined.toString());
            assertEquals(0, joined.compareTo(dateTime("2024-03-05T08:30:00.5Z")));
        }

        @Test
        void splittingAndJoiningGivesTheSameDateTime() throws Exception
        {
            // late in the day at -05:00, so the UTC date is the next one
            DateTime dt = dateTime("2024-03-05T22:15:00.25-05:00");

            // extractDate keeps the local 5th and the -05:00 zone, not the UTC 6th; rejoining the
            // parts gives the same text and the same instant.
            assertEquals("2024-03-05-05:00", dt.extractDate().toString());
            assertEquals("22:15:00.25-05:00", dt.extractTime().toString());
            DateTime joined = dt.extractDate().combineWithTime(dt.extractTime());
            assertEquals(dt.toString(), joined.toString());
            assertEquals(0, joined.compareTo(dt));
        }

        @Test
        void dateExpandsToTheStartOfItsDay() throws Exception
        {
            // A day expands to 00:00:00 in its own zone, or unzoned when the date has none.
            assertEquals("2024-03-05T00:00:00+02:00", date("2024-03-05+02:00").expandToDateTime().toString());
            assertEquals("2024-03-05T00:00:00", date("2024-03-05").expandToDateTime().toString());
        }
    }

    @Nested
    class Adapters
    {
        @Test
        void adaptersConvertTheirSourceClassesAndRejectOthers() throws Exception
        {
            // DecimalBOT takes Double and BigInteger; 0.1d becomes a BigDecimal equal in value and
            // scale to 0.1, while a String throws ClassCastException.
            DecimalBOT decimal = new DecimalBOT();
            assertEquals(new BigDecimal("0.1"), decimal.objectFromObject(0.1d));
            assertEquals(new BigDecimal("12"), decimal.objectFromObject(BigInteger.valueOf(12)));
            assertThrows(ClassCastException.class, () -> decimal.objectFromObject("12"));

            DateBOT dateBot = new DateBOT();
            // From a DateTime, DateBOT keeps the local day and zone: 22:15 at -05:00 gives the
            // 5th, not the UTC 6th.
            assertEquals("2024-03-05-05:00",
                dateBot.objectFromObject(dateTime("2024-03-05T22:15:00-05:00")).toString());
            assertEquals("2024-03-05", dateBot.objectFromObject(java.sql.Date.valueOf("2024-03-05")).toString());
            // Going to SQL, the day 2024-03-05 is kept as written and is not moved by the +05:00
            // offset.
            assertEquals(java.sql.Date.valueOf("2024-03-05"), dateBot.sqlFromTransformer(date("2024-03-05+05:00")));
            // A TimeWithoutDate carries no day, so DateBOT rejects it.
            assertThrows(ClassCastException.class, () -> dateBot.objectFromObject(time("10:00:00")));

            // None of these adapters parses a String; each throws ClassCastException.
            assertThrows(ClassCastException.class, () -> new BooleanBOT().objectFromObject("true"));
            assertThrows(ClassCastException.class, () -> new DateTimeBOT().objectFromObject("2024-03-05T10:00:00"));
        }

        @Test
        void inputAcceptsSourceClassesWhileOutputGivesOnlyTheValueClass()
        {
            DecimalBOT decimal = new DecimalBOT();
            IntegerBOT integer = new IntegerBOT();

            // DecimalBOT accepts BigInteger as input, IntegerBOT does not accept BigDecimal, and
            // TimeBOT accepts DateTime. For output, DecimalBOT accepts BigDecimal but not
            // BigInteger.
            assertTrue(decimal.isInputConsistent(BigInteger.class));
            assertFalse(integer.isInputConsistent(BigDecimal.class));
            assertTrue(new TimeBOT().isInputConsistent(DateTime.class));
            assertTrue(decimal.isOutputConsistent(BigDecimal.class));
            assertFalse(decimal.isOutputConsistent(BigInteger.class));
            assertTrue(BOTValueAdaptorUtils.ANY_SIMPLE_ADAPTER.isInputConsistent(BigDecimal.class));
        }

        @Test
        void adapterComparisonsFollowTheirValues() throws Exception
        {
            // DecimalBOT ranks BigDecimal 1.0 against the Integer 1 as equal, despite the
            // different classes and scale.
            assertEquals(0, new DecimalBOT().compareTo(new BigDecimal("1.0"), 1));
            // Bytes compare unsigned: 0x7f sorts below 0x80, which as a signed byte would be -128.
            assertTrue(new BinaryBOT().compareTo(new byte[]{0x7f}, new byte[]{(byte) 0x80}) < 0);
            assertEquals(0, new DateTimeBOT().compareTo(dateTime("2024-03-05T10:00:00+02:00"),
                dateTime("2024-03-05T08:00:00Z")));
        }

        @Test
        void adaptersAreSharedAndFoundByValueClassOrSqlType()
        {
            // Lookup by class and by SQL type return the same DecimalBOT instance for NUMERIC, and
            // TIMESTAMP maps to DateTimeBOT. An unknown class gives null, while an unknown SQL
            // type such as ARRAY gives UNKNOWN_ADAPTER.
            BOTValueAdapter decimal = BOTValueAdaptorUtils.getBOTValueAdapterForClass(BigDecimal.class);
            assertInstanceOf(DecimalBOT.class, decimal);
            assertSame(decimal, BOTValueAdaptorUtils.getBOTValueAdapterForSqlType(Types.NUMERIC));
            assertInstanceOf(DateTimeBOT.class, BOTValueAdaptorUtils.getBOTValueAdapterForSqlType(Types.TIMESTAMP));
            assertTrue(BOTValueAdaptorUtils.getBOTValueAdapterForClass(byte[].class).isBinary());
            assertNull(BOTValueAdaptorUtils.getBOTValueAdapterForClass(Thread.class));
            assertSame(BOTValueAdaptorUtils.UNKNOWN_ADAPTER, BOTValueAdaptorUtils.getBOTValueAdapterForSqlType(Types.ARRAY));
        }

        @Test
        void jdbcValuesGoThroughTheAdapterBothWays() throws Exception
        {
            List<Object> bound = new ArrayList<>();
            // A proxy PreparedStatement that records the arguments of each call made on it.
            PreparedStatement ps = (PreparedStatement) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{PreparedStatement.class}, (p, m, args) -> {
                    bound.addAll(Arrays.asList(args));
                    return null;
                });
            // BigInteger 10 is bound as the Integer 10 at parameter 2 with type INTEGER, in
            // exactly that argument order.
            new IntegerBOT().sqlFromTransformer(ps, 2, Types.INTEGER, BigInteger.TEN);
            assertEquals(Arrays.asList(2, 10, Types.INTEGER), bound);

            Object[] column = {5L, null};
            // A proxy ResultSet that answers every call from column by its 1-based index: column 1
            // holds the Long 5, column 2 holds null.
            ResultSet rs = (ResultSet) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{ResultSet.class}, (p, m, args) -> column[(Integer) args[0] - 1]);
            // The Long 5 comes back as BigInteger 5, and the null column gives null.
            assertEquals(BigInteger.valueOf(5), new IntegerBOT().transformerFromSql(rs, 1));
            assertNull(new IntegerBOT().transformerFromSql(rs, 2));
        }
    }
}
