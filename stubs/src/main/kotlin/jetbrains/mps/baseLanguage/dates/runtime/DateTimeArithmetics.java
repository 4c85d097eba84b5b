// Stand-in for the host's dates runtime: adding a period to an instant with joda-time; see README, "Stand-ins".
package jetbrains.mps.baseLanguage.dates.runtime;

import org.joda.time.DateTime;
import org.joda.time.Period;

public class DateTimeArithmetics {
  /**
   * The instant (milliseconds since the epoch) plus the period, counted in the default time zone;
   * null stays null.
   */
  public static Long plus(Long millis, Period period) {
    if (millis == null) {
      return null;
    }
    return new DateTime(millis.longValue()).plus(period).getMillis();
  }
}
