/*
 * Runs a stateless event by searching the actions available for the issue's project for one whose
 * name equals the event name, then executing it on the issue. When no action matches, nothing
 * happens.
 */
package jetbrains.youtrack.workflow.parser;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import jetbrains.charisma.plugins.IssueAction;
import jetbrains.charisma.plugins.IssueActionsProviders;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.workflow.model.Event;

public class StatelessEventCommandExecutor extends EventCommandExecutor {

  public StatelessEventCommandExecutor(IField field, Event event) {
    super(field, event);

  }

  protected void handleEvent(Entity entity) {
    final Entity project = AssociationSemantics.getToOne(entity, "project");
    // findFirst takes the first match in the order the providers return, so with duplicate names
    // only the earliest action runs.
    IssueAction action = Sequence.fromIterable(((IssueActionsProviders) ServiceLocator.getBean("actionProviders")).getAllActions(QueryOperations.<Entity>singleton(project))).findFirst(new IWhereFilter<IssueAction>() {
      public boolean accept(IssueAction it) {
        return eq(it.getName(), event.getName());
      }
    });
    if (action != null) {
      action.execute(entity);
    }
  }

  /**
   * Null-tolerant equality: two nulls are equal, and a null never equals a non-null value.
   */
  private static boolean eq(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }
}
