// Stand-in for the host's script wrappers: the resolver of the issues linked to an issue by one
// link type in one direction (property named by the direction's name, e.g. "depends on"); links
// are written on both issues; see README, "Stand-ins".
package jetbrains.youtrack.scripts.wrappers;

import java.util.List;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.workflow.wrappers.IterableWrapperFactory;
import jetbrains.youtrack.persistent.XdIssue;
import jetbrains.youtrack.persistent.XdIssueLinkPrototype;

import kotlinx.dnq.XdModel;

public class IssueLinkValueResolver extends ReferencePropertyValueResolver {
  private final String propertyName;
  private final Entity linkPrototype;
  private final boolean outward;

  public IssueLinkValueResolver(IterableWrapperFactory iterableWrapperFactory, Entity project, String propertyName, Entity linkPrototype, boolean outward, EnumReferenceResolver<?> enumReferenceResolver) {
    super(iterableWrapperFactory, project, new XdIssueLinkPrototype(linkPrototype).linkName(outward), "Issue", true, enumReferenceResolver);
    this.propertyName = propertyName;
    this.linkPrototype = linkPrototype;
    this.outward = outward;
  }

  public Entity getLinkPrototype() {
    return linkPrototype;
  }

  public boolean isOutward() {
    return outward;
  }

  @Override
  public String getPropertyName() {
    return propertyName;
  }

  @Override
  protected void write(Entity entity, List<Entity> targets) {
    XdIssueLinkPrototype prototype = new XdIssueLinkPrototype(linkPrototype);
    XdIssue issue = (XdIssue) XdModel.INSTANCE.wrap(entity);
    List<Entity> current = values(entity);
    for (Entity old : current) {
      if (!targets.contains(old)) {
        issue.removeLink(prototype, outward, (XdIssue) XdModel.INSTANCE.wrap(old));
      }
    }
    for (Entity target : targets) {
      if (!current.contains(target)) {
        issue.addLink(prototype, outward, (XdIssue) XdModel.INSTANCE.wrap(target));
      }
    }
  }
}
