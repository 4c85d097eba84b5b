/*
 * Loads the built-in clone-issue workflow script from the class path, first migrating any older
 * clone workflow that exists. getScripts supplies one auto-attached script under whichever package
 * name is present. load handles three cases: the new package already exists; the obsolete package
 * exists and is renamed in place; or neither exists, in which case a legacy "clone" workflow is
 * removed and the new one is attached to the projects that used it, or to every project.
 * packageProcessed keeps the package name and the rule's originalHash in step with the loaded
 * script.
 */
package jetbrains.youtrack.workflow.model;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.scripts.loader.ScriptFile;
import jetbrains.youtrack.scripts.loader.ScriptSource;
import jetbrains.youtrack.scripts.loader.ScriptsLoader;
import jetbrains.youtrack.scripts.persistence.ScriptImpl;
import jetbrains.youtrack.scripts.persistence.WorkflowImpl;
import jetbrains.youtrack.workflow.persistent.WorkflowMethods;

/*
 * This loader is for compatibility with old cloneIssue workflow.
 */
public class CloneScriptLoader extends ScriptsLoader {
  private static final String WF_NAME = "@jetbrains/youtrack-workflow-clone-issue";
  private static final String OBSOLETE_WF_NAME = "jetbrains-youtrack-cloneIssue";
  private static final String WF_TITLE = "Clone Issue";
  private static final String RULE_NAME = "clone";
  private static final String PATH = "jetbrains/youtrack/workflow/clone/clone.js";
  public static final String FQ_RULE_NAME = WF_NAME + "/" + RULE_NAME;

  @Override
  protected Iterable<ScriptSource> getScripts() {
    // The script's full name uses the new package name when that package exists and the obsolete
    // one otherwise, for example "jetbrains-youtrack-cloneIssue/clone"; version 0.
    return Sequence.singleton((ScriptSource) new ScriptFile((isBrandNewCloneThere() ? WF_NAME : OBSOLETE_WF_NAME) + "/" + RULE_NAME, this.getClass().getClassLoader().getResource(PATH)).setVersion(0).setAutoAttached(true).setTitle(WF_TITLE));
  }


  @Override
  public void load() {
    if (isBrandNewCloneThere()) {
      super.load();
    } else {
      //update: cloneIssue probably exists
      final Wrappers._T<Entity> workflow = new Wrappers._T<Entity>(WorkflowImpl.find(OBSOLETE_WF_NAME));
      if (!(EntityOperations.equals(workflow.value, null))) {
        //cloneIssue exists
        PrimitiveAssociationSemantics.set(workflow.value, "name", WF_NAME, String.class);
        PrimitiveAssociationSemantics.set(workflow.value, "title", WF_TITLE, String.class);
        Entity rule = QueryOperations.getFirst(AssociationSemantics.getToMany(workflow.value, "rules"));
        PrimitiveAssociationSemantics.set(rule, "name", RULE_NAME, String.class);
        super.load();
      } else {
        //look for the builtin clone workflow
        workflow.value = WorkflowImpl.find(RULE_NAME);
        // A "clone" workflow that is not read-only is left alone, and "clone_0" is looked up
        // instead.
        if (!(EntityOperations.equals(workflow.value, null)) && !(PrimitiveAssociationSemantics.get(workflow.value, "readOnly", Boolean.class, null))) {
          workflow.value = WorkflowImpl.find(RULE_NAME + "_" + 0);
        }

        final Iterable<Entity> projects;
        if (!(EntityOperations.equals(workflow.value, null))) {
          // Project usages are copied into a list before the workflow is removed, so the
          // collection is still usable after removal.
          projects = Sequence.fromIterable(WorkflowMethods.getProjectUsages(workflow.value)).toListSequence();
          EntityOperations.remove(workflow.value);
        } else {
          // With no legacy workflow found, the new workflow will be attached to every project.
          projects = QueryOperations.queryGetAll("Project");
        }
        super.load();
        // The package created by super.load is fetched by WF_NAME and given its title, auto-attach
        // and auto-update flags.
        workflow.value = WorkflowImpl.find(WF_NAME);
        PrimitiveAssociationSemantics.set(workflow.value, "title", WF_TITLE, String.class);
        PrimitiveAssociationSemantics.set(workflow.value, "autoAttach", true, Boolean.class);
        PrimitiveAssociationSemantics.set(workflow.value, "allowAutoUpdate", true, Boolean.class);
        Sequence.fromIterable(projects).visitAll(new IVisitor<Entity>() {
          public void visit(Entity it) {
            WorkflowMethods.attach(workflow.value, it);
          }
        });
      }
    }
  }

  @Override
  protected void packageProcessed(Entity pkg) {
    String name = WF_NAME;
    // Writes only when the value differs, so an unchanged package gets no property change.
    if (CloneScriptLoader.isNotEqual(PrimitiveAssociationSemantics.get(pkg, "name", String.class, null), name)) {
      PrimitiveAssociationSemantics.set(pkg, "name", name, String.class);
    }
    Entity rule = QueryOperations.getFirst(AssociationSemantics.getToMany(pkg, "rules"));
    // Hashes the current script text of the package's first rule and stores it as originalHash.
    String hash = ScriptImpl.calculateScriptHash(PrimitiveAssociationSemantics.getBlobAsString(rule, "script"));
    if (CloneScriptLoader.isNotEqual(PrimitiveAssociationSemantics.get(rule, "originalHash", String.class, null), hash)) {
      PrimitiveAssociationSemantics.set(rule, "originalHash", hash, String.class);
    }
  }

  private boolean isBrandNewCloneThere() {
    return !(EntityOperations.equals(WorkflowImpl.find(WF_NAME), null));

  }

  private static boolean isNotEqual(Object a, Object b) {
    // Null-aware inequality: null against null is equal, while null against "x" differs.
    return (a != null ? !(a.equals(b)) : a != b);
  }
}
