// Stand-in for the host's script wrappers: finds a project a script names by short name, name or
// id (a bean); see README, "Stand-ins".
package jetbrains.youtrack.scripts.wrappers;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.persistent.XdProject;

import kotlinx.dnq.query.XdQueryKt;

public class ProjectReferenceResolver implements EnumReferenceResolver<Entity> {
  public String getTypeName() {
    return "Project";
  }

  public Entity resolve(String reference, Entity project) {
    XdProject found = XdProject.Companion.findByShortNameOrId(reference);
    if (found != null) {
      return found.getEntity();
    }
    for (XdProject candidate : XdQueryKt.toList(XdProject.Companion.all())) {
      if (reference.equals(candidate.getName())) {
        return candidate.getEntity();
      }
    }
    return null;
  }
}
