package jetbrains.youtrack.workflow.model;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.NodeBase;

import org.jetbrains.annotations.Nullable;

/**
 * The where filter of an on-schedule rule. It is built once per project the rule runs in, and the
 * issues of that project are narrowed by the node it gives.
 */
public interface IWhere {
  Clause build(Entity project);

  interface Clause {
    /**
     * Null fails the whole run of the rule.
     */
    @Nullable
    NodeBase getNode();
  }
}
