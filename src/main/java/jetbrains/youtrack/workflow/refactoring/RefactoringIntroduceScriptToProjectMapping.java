/*
 * Turns the project links stored on each Script into ScriptUsage entities and then empties those
 * links. For every script, each project found in "projects" or "archivedProjects" gets a usage,
 * unless one already exists for that (project, script) pair. Both link sets are cleared after the
 * usages are created, and the refactoring is then recorded as applied.
 */
package jetbrains.youtrack.workflow.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.persistent.ScriptUsageImpl;

public class RefactoringIntroduceScriptToProjectMapping extends Refactoring {
  public RefactoringIntroduceScriptToProjectMapping() {
  }

  public void apply(Entity app) {
    Sequence.fromIterable(QueryOperations.queryGetAll("Script")).visitAll(new IVisitor<Entity>() {
      public void visit(final Entity script) {
        // The union is made distinct, so a project listed in both sets still yields a single
        // usage.
        Sequence.fromIterable(QueryOperations.distinct(QueryOperations.union(AssociationSemantics.getToMany(script, "projects"), AssociationSemantics.getToMany(script, "archivedProjects")))).visitAll(new IVisitor<Entity>() {
          public void visit(Entity project) {
            Entity p = DnqUtils.cast(project, "Project");

            // The existence check keeps the migration from creating a second usage for a pair that
            // already has one.
            if (QueryOperations.isEmpty(QueryOperations.query(null, "ScriptUsage", new And(new LinkEqual("project", p), new LinkEqual("script", script))))) {
              ScriptUsageImpl.constructor(p, script);
            }
          }
        });
        // Links are cleared only after they have been read to build the usages; clearing them
        // first would leave nothing to migrate.
        DirectedAssociationSemantics.clearToMany(script, "projects");
        DirectedAssociationSemantics.clearToMany(script, "archivedProjects");
      }
    });

    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(app, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), app);
  }
}
