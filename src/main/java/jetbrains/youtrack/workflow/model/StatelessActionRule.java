/*
 * A stateless rule made from an event and an action. The titled constructors take no guard and
 * store the visible name in the inherited title field; the guarded constructor takes the event by
 * name.
 */
package jetbrains.youtrack.workflow.model;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StatelessActionRule extends StatelessRule {

  public StatelessActionRule(@NotNull String name, @NotNull String visibleName, @NotNull Event event, @NotNull Action action) {
    super(name, event, null, action);
    this.title = visibleName;
  }

  /**
   * The event name is wrapped in a new Event before delegating to the titled constructor.
   */
  public StatelessActionRule(@NotNull String name, @NotNull String visibleName, @NotNull String eventName, @NotNull Action action) {
    this(name, visibleName, new Event(eventName), action);
  }

  public StatelessActionRule(@NotNull String name, @NotNull String eventName, @Nullable Guard guard, @NotNull Action action) {
    super(name, eventName, guard, action);
  }

  public StatelessActionRule() {
  }

}
