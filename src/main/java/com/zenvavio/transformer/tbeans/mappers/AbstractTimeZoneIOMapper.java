/*
 * Base class for mappers that read or write date, time or date-time values under a time zone. At
 * configuration time, subclasses call the validate methods. These resolve the TimeZonedInput and
 * TimeZonedOutput specs to a date-type BOT adapter and check a literal TimeZone, marking bad
 * properties unusable instead of throwing. At run time, getTimeZoneForAction turns the zone string
 * into a TimeZone and throws DataStateException on invalid input. Both paths share the same
 * offset-or-ID rules.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.PathNodeSpec;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.simpletypes.Literal;
import com.zenvavio.transformer.dad.simpletypes.Path;
import com.zenvavio.transformer.mom.DataStateException;
import com.zenvavio.transformer.mom.bots.BOTValueAdapter;
import com.zenvavio.transformer.mom.bots.DateBOT;
import com.zenvavio.transformer.mom.bots.DateTime;
import com.zenvavio.transformer.mom.bots.DateTimeBOT;
import com.zenvavio.transformer.mom.bots.DateWithoutTime;
import com.zenvavio.transformer.mom.bots.HasTimeZone;
import com.zenvavio.transformer.mom.bots.TimeBOT;
import com.zenvavio.transformer.mom.bots.TimeWithoutDate;
import com.zenvavio.transformer.tbeans.ObjectMapperFunction;
import com.zenvavio.transformer.tbeans.ValueGenerator;
import com.zenvavio.transformer.tbeans.converters.DateTimeUtil;

import java.util.TimeZone;

public abstract class AbstractTimeZoneIOMapper extends ObjectMapperFunction {
  private static final String NAME_INPUT = "TimeZonedInput";
  private static final String NAME_OUTPUT = "TimeZonedOutput";
  private static final String NAME_ZONE = "TimeZone";

  private static final String ERR_REFERENCE = "Value must refer to either a Date, Time or DateTime";
  private static final String ERR_TYPES = "Input & Output values must be of same type";
  private static final String ERR_LOCAL = "Local offset only valid with DateTime input";
  private static final String ERR_ZONE = "Unrecognized Time Zone Offset";

  // /////////////////////////
  // Helper methods shared by the time zone I/O mappers.
  // /////////////////////////
  protected void validateTimeZonedInput(TBeanConfiguration configuration) {
    getValidatedTimeZonedBOT(configuration, NAME_INPUT);
  }

  /**
   * Returns the input adapter even when the types mismatch, so callers can still check the time
   * zone against it. It returns null if the input could not be resolved.
   */
  protected BOTValueAdapter validateMatchingTimeZonedInputOutput(TBeanConfiguration configuration) {
    BOTValueAdapter input = getValidatedTimeZonedBOT(configuration, NAME_INPUT);
    BOTValueAdapter output = getValidatedTimeZonedBOT(configuration, NAME_OUTPUT);
    // The comparison runs only when both sides resolved; an unresolved side has already been
    // marked unusable by getValidatedTimeZonedBOT.
    if (input != null && output != null) if (!input.getClass().equals(output.getClass())) {
      configuration.setPropertyUnusable(NAME_INPUT, ERR_TYPES);
      configuration.setPropertyUnusable(NAME_OUTPUT, ERR_TYPES);
    }
    return input;
  }

  /**
   * Only a literal zone is checked here; a zone taken from a path is known only at run time and
   * goes through getTimeZoneForAction.
   */
  protected void validateLiteralTimeZone(TBeanConfiguration configuration, BOTValueAdapter input) {
    NodeSpec spec = (NodeSpec) configuration.getPropertyValue(NAME_ZONE);
    Literal lit = spec.getLiteral();
    if (lit != null) {
      String value = lit.getInterpolatedString();
      if ("local".equalsIgnoreCase(value)) {
        // A null input adapter also fails this test, so "local" with an unresolved input marks
        // both properties unusable.
        if (!(input instanceof DateTimeBOT)) {
          configuration.setPropertyUnusable(NAME_INPUT, ERR_LOCAL);
          configuration.setPropertyUnusable(NAME_ZONE, ERR_LOCAL);
        }
      } else {
        if (!isValidTimeZone(value)) configuration.setPropertyUnusable(NAME_ZONE, ERR_ZONE);
      }
    }
  }

  /**
   * A null return is the result for "local" and means no explicit zone. Callers must treat null as
   * local time rather than as a failure, since unknown zones throw instead.
   */
  protected TimeZone getTimeZoneForAction(String tzString, HasTimeZone dt)
      throws DataStateException {
    TimeZone tz;
    if ("local".equalsIgnoreCase(tzString)) {
      if (!(dt instanceof DateTime)) {
        throw new DataStateException(ERR_LOCAL);
      } else {
        tz = null;
      }
    } else {
      tz = selectTimeZone(tzString);
      if (tz == null) throw new DataStateException(ERR_ZONE);
    }
    return tz;
  }

  // ////////////////////////////////////////
  // Utility methods
  // ////////////////////////////////////////

  private BOTValueAdapter getValidatedTimeZonedBOT(TBeanConfiguration configuration, String name) {
    NodeSpec spec = (NodeSpec) configuration.getPropertyValue(name);
    if (spec == null) {
      // A missing spec is reported on the reference rather than the property, and null tells
      // callers to skip further checks.
      configuration.setReferenceUnusable(name + " Must be specified");
      return null;
    }

    PathNodeSpec pns = spec.getPathNodeSpec();
    if (pns != null) {
      Path path = pns.dgetPathInNAS();
      if (path != null) {
        DadNode d = path.getAddressee();
        if (d != null) {
          BOTValueAdapter adapter = d.dgetBOT().getBOTValueAdapter();
          if ((adapter instanceof DateTimeBOT) || (adapter instanceof DateBOT)
              || (adapter instanceof TimeBOT)) return adapter;
        }
      }
    }

    ValueGenerator vg = spec.dgetValueGenerator();
    if (vg != null) {
      // The generated value's exact class picks a fresh adapter. Subclasses of DateTime,
      // DateWithoutTime or TimeWithoutDate do not match, because the check uses == rather than
      // instanceof.
      Object value = vg.generateValue();
      if (value != null) {
        Class clazz = value.getClass();
        if (clazz == DateTime.class) return new DateTimeBOT();
        if (clazz == DateWithoutTime.class) return new DateBOT();
        if (clazz == TimeWithoutDate.class) return new TimeBOT();
      }
    }
    configuration.setPropertyUnusable(name, ERR_REFERENCE);
    return null;
  }

  /**
   * Accepts either an offset string recognised by DateTimeUtil or an exact, case-sensitive match
   * in the JDK's zone ID list.
   */
  private boolean isValidTimeZone(String input) {
    if (DateTimeUtil.isValidTZOffset(input)) return true;

    for (String entry : TimeZone.getAvailableIDs()) {
      if (entry.equals(input)) return true;
    }
    return false;
  }

  /**
   * The ID is checked before TimeZone.getTimeZone because that call silently returns GMT for an
   * unknown ID. Without the check, a typo would map to GMT instead of failing.
   */
  private TimeZone selectTimeZone(String input) {
    if (DateTimeUtil.isValidTZOffset(input)) {
      return DateTimeUtil.timeZoneFromOffsetString(input);
    } else {
      return isValidTimeZone(input) ? TimeZone.getTimeZone(input) : null;
    }
  }
}
