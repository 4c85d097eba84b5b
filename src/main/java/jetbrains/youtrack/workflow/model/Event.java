/*
 * A named workflow event compared without regard to case: equality and hash use the lower-cased
 * name, while toString keeps the original spelling. The four constants are reserved system events
 * told apart by name.
 */
package jetbrains.youtrack.workflow.model;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class Event {
  public static final Event BEFORE_FLUSH = new Event("__before_flush__");
  public static final Event TO_INITIAL = new Event("__to_initial__");
  public static final Event PLAN_TIME_EVENTS = new Event("__plan_time_events__");
  public static final Event CRON = new Event("__cron__");
  private String myName;

  protected Event() {
  }

  public Event(String name) {
    super();
    // The public constructor rejects a null or empty name with a localized message. Subclasses
    // that use the protected constructor must call setName before equals or hashCode.
    if (name == null || name.length() == 0) {
      throw new IllegalArgumentException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Event.An_event_can_not_have_empty_or_null_name", new Object[0]));
    }
    this.setName(name);
  }

  @Override
  public int hashCode() {
    return this.getKey().hashCode();
  }

  @Override
  public boolean equals(Object object) {
    if (object == null || !(object instanceof Event)) {
      return false;
    }
    return this.getKey().equals(((Event) object).getKey());
  }

  @Override
  public String toString() {
    return this.getName();
  }

  public String getKey() {
    // For example, "Cron" and "cron" both give the key "cron", so the two events are equal and
    // hash alike.
    return this.getName().toLowerCase();
  }

  public String getName() {
    return myName;
  }

  protected void setName(String value) {
    myName = value;
  }
}
