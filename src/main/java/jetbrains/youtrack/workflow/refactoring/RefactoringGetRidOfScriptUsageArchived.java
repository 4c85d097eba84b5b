/*
 * Merges duplicate ScriptUsage entities so that each project keeps at most one usage per script,
 * and clears "archived" on the usage that is kept. apply visits every Project and runs
 * processUsagesInProject for it, which opens a new transaction and walks that project's usages.
 * The first usage seen for a script is kept; each later usage of the same script passes its
 * "enabled" state to the kept one and is then deleted. The Key inner class supplies the (project,
 * script) identity that the HashMap uses. The refactoring is recorded as applied only after all
 * projects are processed.
 */
package jetbrains.youtrack.workflow.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringGetRidOfScriptUsageArchived extends Refactoring {

  public RefactoringGetRidOfScriptUsageArchived() {
  }

  public void apply(Entity app) {
    Sequence.fromIterable(QueryOperations.queryGetAll("Project")).visitAll(new IVisitor<Entity>() {
      public void visit(Entity project) {
        processUsagesInProject(project);
      }
    });
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(app, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), app);
  }

  private void processUsagesInProject(final Entity project) {
    // Each project is merged and committed in its own transaction, and the mapping lives only
    // inside that transaction, so keys are never compared across projects.
    _Txn.runNew(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        final Map<Key, Entity> mapping = MapSequence.fromMap(new HashMap<Key, Entity>());
        Sequence.fromIterable(QueryOperations.query(null, "ScriptUsage", new LinkEqual("project", project))).visitAll(new IVisitor<Entity>() {
          public void visit(Entity usage) {
            Key key = new Key(usage);
            Entity keptUsage = MapSequence.fromMap(mapping).get(key);
            // No kept usage for this pair yet means this is the first occurrence, so it becomes
            // the survivor. For example, with usages U1 and U2 of script S in project P, U1 is
            // kept and U2 is merged into it.
            if (EntityOperations.equals(keptUsage, null)) {
              MapSequence.fromMap(mapping).put(key, usage);
              PrimitiveAssociationSemantics.set(usage, "archived", null);
            } else {
              // When a duplicate and the kept usage disagree on "enabled" (unset counts as false),
              // the kept one is switched on, so a pair enabled in either row stays enabled.
              if (Boolean.TRUE.equals(PrimitiveAssociationSemantics.get(usage, "enabled", Boolean.class, null)) != Boolean.TRUE.equals(PrimitiveAssociationSemantics.get(keptUsage, "enabled", Boolean.class, null))) {
                PrimitiveAssociationSemantics.set(keptUsage, "enabled", Boolean.valueOf(true), Boolean.class);
              }
              // The duplicate is deleted only after its "enabled" state has been folded into the
              // kept usage.
              EntityOperations.remove(usage);
            }
          }
        });
      }
    });
  }

  /**
   * Wraps a usage so that map lookups compare its "project" and "script" links rather than the
   * usage entity itself; two distinct usages with the same pair count as one key.
   */
  private class Key {
    private Entity myUsage;

    public Key(Entity usage) {
      this.setUsage(usage);
    }

    @Override
    public int hashCode() {
      // The hash is the sum of the two linked entities' hashes, which matches equals because both
      // use the same pair of links.
      return AssociationSemantics.getToOne(getUsage(), "project").hashCode() + AssociationSemantics.getToOne(getUsage(), "script").hashCode();
    }

    @Override
    public boolean equals(Object object) {
      RefactoringGetRidOfScriptUsageArchived.Key other = (RefactoringGetRidOfScriptUsageArchived.Key) object;
      return EntityOperations.equals(AssociationSemantics.getToOne(getUsage(), "project"), AssociationSemantics.getToOne(other.getUsage(), "project")) && EntityOperations.equals(AssociationSemantics.getToOne(getUsage(), "script"), AssociationSemantics.getToOne(other.getUsage(), "script"));
    }

    public Entity getUsage() {
      return myUsage;
    }

    private void setUsage(Entity usage) {
      myUsage = usage;
    }
  }
}
