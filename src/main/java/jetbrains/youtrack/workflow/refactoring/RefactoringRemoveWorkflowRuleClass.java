/*
 * Migrates every WorkflowRule entity into a new Script entity and then deletes the WorkflowRule
 * type from the store. For each rule, a script is created with the rule's name. The script
 * receives the rule's blobs, file path, read-only flag, title, hash, project and archived-project
 * links, update time and updater. The script then replaces the rule in its workflow's "rules"
 * aggregation, and the rule is deleted. Only after the loop has run over all rules is the entity
 * type dropped and the refactoring recorded as applied.
 */
package jetbrains.youtrack.workflow.refactoring;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.scripts.persistence.ScriptImpl;

public class RefactoringRemoveWorkflowRuleClass extends Refactoring {

  public RefactoringRemoveWorkflowRuleClass() {
  }

  public void apply(Entity app) {
    // The query result is copied into a list first, so the loop walks a fixed set of rules while
    // each visit deletes the rule it is given.
    Sequence.fromIterable(QueryOperations.queryGetAll("WorkflowRule")).toListSequence().visitAll(new IVisitor<Entity>() {
      public void visit(final Entity wr) {
        final Entity script = ScriptImpl.constructor(PrimitiveAssociationSemantics.get(wr, "name", String.class, null));
        // Blob fields are read from the rule as strings and written to the script with
        // setBlobWithFixedNewlines; the non-blob attributes that follow are copied with plain get
        // and set.
        PrimitiveAssociationSemantics.setBlobWithFixedNewlines(script, "description", PrimitiveAssociationSemantics.getBlobAsString(wr, "description"));
        PrimitiveAssociationSemantics.setBlobWithFixedNewlines(script, "script", PrimitiveAssociationSemantics.getBlobAsString(wr, "script"));
        PrimitiveAssociationSemantics.set(script, "filePath", PrimitiveAssociationSemantics.get(wr, "filePath", String.class, null), String.class);
        PrimitiveAssociationSemantics.set(script, "readOnly", PrimitiveAssociationSemantics.get(wr, "readOnly", Boolean.class, null), Boolean.class);
        PrimitiveAssociationSemantics.setBlobWithFixedNewlines(script, "html", PrimitiveAssociationSemantics.getBlobAsString(wr, "html"));
        PrimitiveAssociationSemantics.set(script, "title", PrimitiveAssociationSemantics.get(wr, "title", String.class, null), String.class);
        PrimitiveAssociationSemantics.set(script, "originalHash", PrimitiveAssociationSemantics.get(wr, "originalHash", String.class, null), String.class);
        // Project links are recreated one by one on the script, because the rule's own links are
        // lost when it is removed.
        Sequence.fromIterable(AssociationSemantics.getToMany(wr, "projects")).visitAll(new IVisitor<Entity>() {
          public void visit(Entity project) {
            DirectedAssociationSemantics.createToMany(script, "projects", project);
          }
        });
        Sequence.fromIterable(AssociationSemantics.getToMany(wr, "archivedProjects")).visitAll(new IVisitor<Entity>() {
          public void visit(Entity project) {
            DirectedAssociationSemantics.createToMany(script, "archivedProjects", project);
          }
        });
        PrimitiveAssociationSemantics.set(script, "updated", PrimitiveAssociationSemantics.get(wr, "updated", Long.class, null));
        DirectedAssociationSemantics.setToOne(script, "updatedBy", AssociationSemantics.getToOne(wr, "updatedBy"));
        Entity workflow = DnqUtils.cast(AssociationSemantics.getToOne(wr, "workflow"), "Workflow");
        // The script is added to the workflow's aggregation before the rule is taken out, so the
        // workflow keeps its rule count throughout the swap.
        AggregationAssociationSemantics.setManyToOne(workflow, "rules", "workflow", script);
        AggregationAssociationSemantics.removeOneToMany(workflow, "rules", "workflow", wr);

        // The rule's own link to its workflow is also cleared before the entity is removed.
        DirectedAssociationSemantics.setToOne(wr, "workflow", null);

        EntityOperations.remove(wr);
      }
    });

    // The type deletion comes after the loop, once no WorkflowRule entities are left to migrate.
    TransientEntityStore store = (TransientEntityStore) ServiceLocator.getBean("transientEntityStore");
    store.deleteEntityTypeRefactoring("WorkflowRule");

    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(app, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), app);
  }
}
