/*
 * Builds a Quartz Trigger with the given name and group for the named job in the given time zone,
 * and lets a ParseException propagate.
 */
package jetbrains.youtrack.workflow.model;

import java.text.ParseException;
import java.util.TimeZone;

import org.quartz.Trigger;

public interface TriggerFactory {
  Trigger createTrigger(String triggerName, String triggerGroup, String jobName, String jobGroup, TimeZone timeZone) throws ParseException;
}
