/*
 * Describes a timed event by state machine, state field, state name and period. The constructor
 * encodes these as a colon-separated event name such as m:f:s:3600, which fromString splits back
 * into a TimeEvent.
 */
package jetbrains.youtrack.workflow.model;

public class TimeEvent extends Event {
  private static String SEPARATOR = ":";
  private static String QUOTE = "$";
  private String myStateFieldName;
  private String myStateMachineName;
  private String myStateName;
  private long myPeriod;

  public TimeEvent(String stateMachineName, String stateFieldName, String stateName, long period) {
    setStateMachineName(stateMachineName);
    setStateFieldName(stateFieldName);
    setStateName(stateName);
    setPeriod(period);
    setName(quote(getStateMachineName()) + SEPARATOR + quote(getStateFieldName()) + SEPARATOR + quote(getStateName()) + SEPARATOR + Long.toString(getPeriod()));
  }

  /**
   * Colons inside a part become $, so the name keeps exactly four colon-separated parts; for
   * example a:b becomes a$b, and fromString gives back the $ form rather than the original text.
   */
  private String quote(String s) {
    return s == null || s.length() == 0 ? s : s.replace(SEPARATOR, QUOTE);
  }

  public String getStateFieldName() {
    return myStateFieldName;
  }

  private void setStateFieldName(String value) {
    myStateFieldName = value;
  }

  public String getStateMachineName() {
    return myStateMachineName;
  }

  private void setStateMachineName(String value) {
    myStateMachineName = value;
  }

  public String getStateName() {
    return myStateName;
  }

  private void setStateName(String value) {
    myStateName = value;
  }

  public long getPeriod() {
    return myPeriod;
  }

  private void setPeriod(long value) {
    myPeriod = value;
  }

  public static TimeEvent fromString(String event) {
    // A string with fewer than four parts throws on array access, and a non-numeric fourth part
    // makes Long.valueOf throw.
    String[] parts = event.split(SEPARATOR);
    return new TimeEvent(parts[0], parts[1], parts[2], Long.valueOf(parts[3]));
  }
}
