/*
 * Single callback that receives the event context, such as a state's enter action.
 */
package jetbrains.youtrack.workflow.model;

public interface Action {
  public void action(EventContext ctx);
}
