// Stand-in for the host's scripts: the full name "package/rule" of a script. A package name may
// be scoped ("@jetbrains/youtrack-workflow-due-date"), so its first two segments are the package;
// see README, "Stand-ins".
package jetbrains.youtrack.scripts.persistence;

import java.util.Objects;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;

public class ScriptFullName {
  private final String pkg;
  private final String name;
  /** True for names of JS modules, false for names of old (MPS) rules. */
  private final boolean module;

  public ScriptFullName(String fullName) {
    int cut = fullName.startsWith("@") ? fullName.indexOf('/', fullName.indexOf('/') + 1) : fullName.indexOf('/');
    if (cut < 0) {
      this.pkg = fullName;
      this.name = "";
    } else {
      this.pkg = fullName.substring(0, cut);
      this.name = fullName.substring(cut + 1);
    }
    this.module = true;
  }

  public ScriptFullName(Entity script) {
    this((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(script, "workflow"), "name", String.class, null),
        (String) PrimitiveAssociationSemantics.get(script, "name", String.class, null), true);
  }

  public ScriptFullName(String pkg, String name, boolean module) {
    this.pkg = pkg;
    this.name = name;
    this.module = module;
  }

  public String getPkg() {
    return pkg;
  }

  public String getName() {
    return name;
  }

  public boolean isModule() {
    return module;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ScriptFullName && Objects.equals(pkg, ((ScriptFullName) o).pkg) && Objects.equals(name, ((ScriptFullName) o).name);
  }

  @Override
  public int hashCode() {
    return Objects.hash(pkg, name);
  }

  @Override
  public String toString() {
    return pkg + "/" + name;
  }
}
