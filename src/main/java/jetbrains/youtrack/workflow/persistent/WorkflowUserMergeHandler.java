/*
 * Keeps the updatedBy link of workflows pointing at a live user when users are merged or deleted.
 * On a merge, each workflow last updated by the merged-away user is relinked to the user it was
 * merged into. On a deletion, such workflows are relinked to the "deletedUser" bean instead.
 */
package jetbrains.youtrack.workflow.persistent;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;

import jetbrains.charisma.plugins.UserMergeHandler;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class WorkflowUserMergeHandler implements UserMergeHandler {

  public WorkflowUserMergeHandler() {
  }

  public void userMerged(Entity from, final Entity into) {
    Iterable<Entity> filteredWorkflow = QueryOperations.<Entity>query(null, "Workflow", new LinkEqual("updatedBy", from));
    Sequence.<Entity>fromIterable(filteredWorkflow).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        DirectedAssociationSemantics.setToOne(it, "updatedBy", into);
      }

    });
  }

  /**
   * The successor argument is not used; affected workflows always point to the shared deletedUser
   * entity.
   */
  public void userDeleted(Entity deleted, final Entity successor) {
    Iterable<Entity> filteredWorkflow = QueryOperations.<Entity>query(null, "Workflow", new LinkEqual("updatedBy", deleted));
    Sequence.<Entity>fromIterable(filteredWorkflow).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        DirectedAssociationSemantics.setToOne(it, "updatedBy", ((Entity)ServiceLocator.getBean("deletedUser")));
      }

    });
  }

  /**
   * Fixed priority value reported by this handler.
   */
  public Integer priority() {
    return 10000;
  }
}
