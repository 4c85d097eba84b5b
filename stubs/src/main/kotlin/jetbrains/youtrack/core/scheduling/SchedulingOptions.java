// Stand-in for the host's scheduling options: how often scheduled jobs may run; see README,
// "Stand-ins".
package jetbrains.youtrack.core.scheduling;

public class SchedulingOptions {
  /** Minimal interval between two runs of one scheduled job, in ms (system property, default 0). */
  public static Long getMinIntervalBetweenScheduledJobsForHostedYouTrack() {
    return Long.getLong("jetbrains.youtrack.scheduledJobs.minInterval", 0L);
  }

  /** Whether a job whose last run started at lastRunStart may run now. */
  public static Boolean isNextCronJobAllowed(Long lastRunStart, Long minInterval) {
    return lastRunStart == null || minInterval == null || System.currentTimeMillis() - lastRunStart >= minInterval;
  }
}
