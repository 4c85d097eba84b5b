// Stand-in for the host's dates runtime: converting and printing points in time with joda-time; see README, "Stand-ins".
package jetbrains.mps.baseLanguage.dates.runtime;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;

public class DateTimeOperations {
  /**
   * The instant (milliseconds since the epoch) as a date-time in the zone; null stays null.
   */
  public static DateTime convert(Long millis, DateTimeZone zone) {
    return millis == null ? null : new DateTime(millis.longValue(), zone);
  }

  /**
   * The date-time printed by the formatter in the locale, in the date-time's own zone; null stays null.
   */
  public static String print(DateTime dateTime, DateTimeFormatter formatter, Locale locale) {
    if (dateTime == null) {
      return null;
    }
    return formatter.withLocale(locale).withZone(dateTime.getZone()).print(dateTime);
  }
}
