// Stand-in for the host's scripts: the persistent class of "Script" entities (name, blob "script",
// title, link "workflow", originalHash of the shipped text, updated, updatedBy); see README, "Stand-ins".
package jetbrains.youtrack.scripts.persistence;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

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
    for (Entity rule : AssociationSemantics.getToMany(workflow, "rules")) {
      if (fullName.getName().equals(rule.getProperty("name"))) {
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
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(script.replace("\r\n", "\n").replace("\r", "\n").getBytes(StandardCharsets.UTF_8));
      StringBuilder sb = new StringBuilder();
      for (byte b : digest) {
        sb.append(String.format("%02x", b));
      }
      return sb.toString();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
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
