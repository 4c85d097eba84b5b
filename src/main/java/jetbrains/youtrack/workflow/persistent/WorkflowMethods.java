/*
 * Applies workflow-level operations by handing each rule in the workflow's "rules" link to
 * WorkflowRuleMethods.
 */
package jetbrains.youtrack.workflow.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

@SuppressWarnings({"UnusedDeclaration", "Convert2Lambda", "Anonymous2MethodRef", "Convert2MethodRef"})
public class WorkflowMethods {

  public static Iterable<Entity> attach(Entity workflow, final Entity project) {
    // The toListSequence call makes the mapping eager, so every rule is attached immediately
    // rather than when the result is iterated. The result holds one entry per rule, in rule order.
    return Sequence.fromIterable(AssociationSemantics.getToMany(workflow, "rules")).select(new ISelector<Entity, Entity>() {
      public Entity select(Entity it) {
        return WorkflowRuleMethods.attach(it, project);
      }
    }).toListSequence();
  }

  public static Iterable<Entity> detach(Entity workflow, final Entity project) {
    // Detaches eagerly in the same way, returning one result per rule.
    return Sequence.fromIterable(AssociationSemantics.getToMany(workflow, "rules")).select(new ISelector<Entity, Entity>() {
      public Entity select(Entity it) {
        return WorkflowRuleMethods.detach(it, project);
      }
    }).toListSequence();
  }

  public static Iterable<Entity> getProjectUsages(Entity workflow) {
    // Gathers the attached projects of every rule and removes duplicates, so a project used by
    // three rules appears once.
    return QueryOperations.distinct(Sequence.fromIterable(AssociationSemantics.getToMany(workflow, "rules")).translate(new ITranslator2<Entity, Entity>() {
      public Iterable<Entity> translate(Entity it) {
        return WorkflowRuleMethods.getAttachedProjects(it);
      }
    }));
  }
}
