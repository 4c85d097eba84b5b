// Stand-in for the host's scripts: the persistent class of "Script" entities (name, blob "script",
// title, link "workflow", originalHash of the shipped text, updated, updatedBy); see README, "Stand-ins".
package jetbrains.youtrack.scripts.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ScriptImpl extends BasePersistentClassImpl {
  public static final String ENTITY_TYPE = "Script";

  public ScriptImpl() {
  }

  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance(ENTITY_TYPE, this);
  }

  /** A new script in the current transaction. */
  public static Entity constructor() {
    Entity script = new ScriptImpl()._constructor(ENTITY_TYPE);
    script.setProperty("updated", System.currentTimeMillis());
    return script;
  }

  public static Entity constructor(String name) {
    Entity script = constructor();
    PrimitiveAssociationSemantics.set(script, "name", name);
    return script;
  }

  /** The script of the workflow named by the full name's package with the rule's name, or null. */
  public static Entity find(ScriptFullName fullName) {
    Entity workflow = WorkflowImpl.find(fullName.getPkg());
    if (workflow == null) {
      return null;
    }
    return findRule(workflow, fullName.getName());
  }

  /** The workflow's first rule (script) with the name, or null. */
  public static Entity findRule(Entity workflow, String name) {
    for (Entity rule : AssociationSemantics.getToMany(workflow, "rules")) {
      if (name.equals(rule.getProperty("name"))) {
        return rule;
      }
    }
    return null;
  }

  /** SHA-256 of the text with its line ends made "\n" (null for no text). */
  public static String calculateScriptHash(String script) {
    if (script == null) {
      return null;
    }
    return PrimitiveAssociationSemantics.hash(script.replace("\r\n", "\n").replace("\r", "\n"));
  }

  public ScriptFullName getFullName(Entity script) {
    return new ScriptFullName(script);
  }

  /** The script still has the text it was shipped with (a user's script has no original hash). */
  public boolean isPredefinedUnmodified(Entity script) {
    String originalHash = (String) script.getProperty("originalHash");
    return originalHash != null && originalHash.equals(calculateScriptHash(PrimitiveAssociationSemantics.getBlobAsString(script, "script")));
  }
}
