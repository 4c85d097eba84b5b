// Stand-in for the host's script wrappers: the resolver of a link type as a whole: the issues
// linked either way; its properties are the link type's direction names; see README, "Stand-ins".
package jetbrains.youtrack.scripts.wrappers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import com.jetbrains.teamsys.dnq.database.TransientEntityImpl;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.workflow.wrappers.IterableWrapperFactory;
import jetbrains.youtrack.api.workflow.wrappers.PropertyValueResolver;
import jetbrains.youtrack.api.workflow.wrappers.WorkflowSequence;
import jetbrains.youtrack.persistent.XdIssueLinkPrototype;

public class LinkTypeValueResolver extends ReferencePropertyValueResolver {
  private final Entity linkPrototype;

  public LinkTypeValueResolver(IterableWrapperFactory iterableWrapperFactory, Entity project, Entity linkPrototype, EnumReferenceResolver<?> enumReferenceResolver) {
    super(iterableWrapperFactory, project, new XdIssueLinkPrototype(linkPrototype).linkName(true), "Issue", true, enumReferenceResolver);
    this.linkPrototype = linkPrototype;
  }

  private XdIssueLinkPrototype prototype() {
    return new XdIssueLinkPrototype(linkPrototype);
  }

  public Entity getLinkPrototype() {
    return linkPrototype;
  }

  @Override
  public String getTypeName() {
    return "IssueLinkPrototype";
  }

  @Override
  public String getPropertyName() {
    return prototype().getName();
  }

  /** The outward or inward direction, by its name or localized name. */
  @Override
  public PropertyValueResolver resolveProperty(String name) {
    XdIssueLinkPrototype prototype = prototype();
    if (name == null) {
      return null;
    }
    if (name.equals(prototype.getSourceToTarget()) || name.equals(prototype.getLocalizedSourceToTarget())) {
      return new IssueLinkValueResolver(getIterableWrapperFactory(), getProject(), name, linkPrototype, true, getEnumReferenceResolver());
    }
    if (name.equals(prototype.getTargetToSource()) || name.equals(prototype.getLocalizedTargetToSource())) {
      return new IssueLinkValueResolver(getIterableWrapperFactory(), getProject(), name, linkPrototype, false, getEnumReferenceResolver());
    }
    return null;
  }

  private List<String> linkNames() {
    XdIssueLinkPrototype prototype = prototype();
    List<String> names = new ArrayList<String>();
    names.add(prototype.linkName(true));
    if (prototype.getDirected()) {
      names.add(prototype.linkName(false));
    }
    return names;
  }

  /** The targets of the type's links (each direction's) in turn; distinct: each target once. */
  private List<Entity> collect(Function<String, Iterable<Entity>> targetsOfLink, boolean distinct) {
    List<Entity> result = new ArrayList<Entity>();
    for (String link : linkNames()) {
      for (Entity target : targetsOfLink.apply(link)) {
        if (!distinct || !result.contains(target)) {
          result.add(target);
        }
      }
    }
    return result;
  }

  @Override
  protected List<Entity> values(Entity entity) {
    return collect(entity::getLinks, true);
  }

  @Override
  protected List<Entity> oldValues(TransientEntity entity) {
    return collect(link -> entity instanceof TransientEntityImpl ? ((TransientEntityImpl) entity).getOldLinks(link) : Collections.<Entity>emptyList(), true);
  }

  @Override
  public Object get(Entity entity) {
    return new ImmutableIterableWrapper(this, values(entity));
  }

  @Override
  protected void write(Entity entity, List<Entity> targets) {
    throw new UnsupportedOperationException("Issues are linked by the names of the link directions, not by the link type " + getPropertyName());
  }

  @Override
  public boolean isChanged(TransientEntity entity) {
    for (String link : linkNames()) {
      if (entity.hasChanges(link)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public WorkflowSequence getAddedLinks(TransientEntity entity) {
    return new ImmutableIterableWrapper(this, collect(entity::getAddedLinks, false));
  }

  @Override
  public WorkflowSequence getRemovedLinks(TransientEntity entity) {
    return new ImmutableIterableWrapper(this, collect(entity::getRemovedLinks, false));
  }
}
