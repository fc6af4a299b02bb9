/*
 * Date helpers built around one timestamp pattern: year to seconds, a dot, milliseconds and a
 * numeric zone offset. The formatting and parsing methods come in pairs, one pinned to UTC and one
 * using the JVM default zone. Each call creates its own SimpleDateFormat, so no formatter is
 * shared between threads. The comparison helpers all go through compare, which works on the
 * instants of two Calendars set to UTC.
 */
package com.fenmedex.liberty.idtoken.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtil
{
  public static final String DATE_FORMAT = "yyyyMMddHHmmss.SSSZ";

  /**
   * A Date is a fixed instant, so the Calendar round trip returns that same instant; only the zone
   * used to read its fields differs.
   */
  public static Date localToUniversal(Date localDate)
  {
    TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");
    Calendar universalCalendar = Calendar.getInstance(utcTimeZone);
    universalCalendar.setTime(localDate);
    return universalCalendar.getTime();
  }

  public static Date universalToLocal(Date universalDate)
  {
    TimeZone defaultTimeZone = TimeZone.getDefault();
    Calendar defaultCal = Calendar.getInstance(defaultTimeZone);
    defaultCal.setTime(universalDate);
    return defaultCal.getTime();
  }

  public static String dateToUniversalString(Date date)
  {
    if (date == null) {
      return null;
    }

    TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");
    SimpleDateFormat formatter = new SimpleDateFormat(
      DATE_FORMAT);
    formatter.setTimeZone(utcTimeZone);
    // The Z pattern letter writes the offset, so UTC output ends in +0000.
    return formatter.format(date);
  }

  public static String dateToString(Date date)
  {
    if (date == null) {
      return null;
    }

    SimpleDateFormat formatter = new SimpleDateFormat(
      DATE_FORMAT);
    // Formats in the JVM default zone and writes that zone's offset, for example +0100 in a zone
    // one hour east of UTC.
    return formatter.format(date);
  }

  public static Date universalStringToDate(String dateStr)
  {
    Date dateNew = null;
    if ((dateStr == null) || (dateStr.length() == 0)) {
      // Null or empty input returns null, and so does any string the pattern cannot parse, because
      // the catch leaves dateNew unset.
      return dateNew;
    }

    try
    {
      TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");
      SimpleDateFormat sdf = new SimpleDateFormat(
        DATE_FORMAT);
      sdf.setTimeZone(utcTimeZone);
      Date date = sdf.parse(dateStr);

      // The Calendar round trip keeps the parsed instant unchanged.
      Calendar c = Calendar.getInstance();
      c.setTime(date);
      dateNew = c.getTime();
    } catch (Exception e) {
    }
    return dateNew;
  }

  public static Date stringToDate(String dateStr)
  {
    Date dateNew = null;
    if ((dateStr == null) || (dateStr.length() == 0)) {
      return dateNew;
    }

    try
    {
      SimpleDateFormat sdf = new SimpleDateFormat(
        DATE_FORMAT);
      dateNew = sdf.parse(dateStr);
    } catch (Exception e) {
    }
    // Returns null on a parse failure, as the UTC variant does.
    return dateNew;
  }

  /**
   * Both dates must be non-null because Calendar.setTime dereferences them; the result is -1, 0 or
   * 1.
   */
  public static int compare(Date oldDate, Date newDate)
  {
    int result = 0;

    TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");
    Calendar oldUtcDate = Calendar.getInstance(utcTimeZone);
    oldUtcDate.setTime(oldDate);
    Calendar newUtcDate = Calendar.getInstance(utcTimeZone);
    newUtcDate.setTime(newDate);

    // With both calendars in the same zone, equals and before come down to comparing the
    // millisecond instants.
    if (oldUtcDate.equals(newUtcDate))
      result = 0;
    else if (oldUtcDate.before(newUtcDate))
      result = -1;
    else {
      result = 1;
    }

    return result;
  }

  public static boolean isEqual(Date oldDate, Date newDate)
  {
    return compare(oldDate, newDate) == 0;
  }

  public static boolean isBefore(Date oldDate, Date newDate)
  {
    return compare(oldDate, newDate) < 0;
  }

  public static boolean isAfter(Date oldDate, Date newDate)
  {
    return compare(oldDate, newDate) > 0;
  }

  /**
   * The order of the two dates does not matter because the absolute difference is taken. The bound
   * is strict: with start at 1000 ms, end at 4000 ms and range 3000, the difference is 3000, which
   * is not below 3000, so the result is false.
   */
  public static boolean isWithinRange(Date startDate, Date endDate, long range)
  {
    TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");
    Calendar startUtcDate = Calendar.getInstance(utcTimeZone);
    startUtcDate.setTime(startDate);
    Calendar endUtcDate = Calendar.getInstance(utcTimeZone);
    endUtcDate.setTime(endDate);
    long startTimeInMillis = startUtcDate.getTimeInMillis();
    long endTimeInMillis = endUtcDate.getTimeInMillis();
    long difference = Math.abs(startTimeInMillis - endTimeInMillis);

    return difference < range;
  }
}
