// Stand-in for the host's script wrappers: the resolver of a link type as a whole: the issues
// linked either way; its properties are the link type's direction names; see README, "Stand-ins".
package jetbrains.youtrack.scripts.wrappers;

import java.util.ArrayList;
import java.util.List;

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
    List<String> names = new ArrayList<String>();
    names.add(prototype().linkName(true));
    if (prototype().getDirected()) {
      names.add(prototype().linkName(false));
    }
    return names;
  }

  @Override
  protected List<Entity> values(Entity entity) {
    List<Entity> result = new ArrayList<Entity>();
    for (String link : linkNames()) {
      for (Entity target : entity.getLinks(link)) {
        if (!result.contains(target)) {
          result.add(target);
        }
      }
    }
    return result;
  }

  @Override
  protected List<Entity> oldValues(TransientEntity entity) {
    List<Entity> result = new ArrayList<Entity>();
    for (String link : linkNames()) {
      if (entity instanceof TransientEntityImpl) {
        for (Entity target : ((TransientEntityImpl) entity).getOldLinks(link)) {
          if (!result.contains(target)) {
            result.add(target);
          }
        }
      }
    }
    return result;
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
    List<Entity> added = new ArrayList<Entity>();
    for (String link : linkNames()) {
      for (Entity e : entity.getAddedLinks(link)) {
        added.add(e);
      }
    }
    return new ImmutableIterableWrapper(this, added);
  }

  @Override
  public WorkflowSequence getRemovedLinks(TransientEntity entity) {
    List<Entity> removed = new ArrayList<Entity>();
    for (String link : linkNames()) {
      for (Entity e : entity.getRemovedLinks(link)) {
        removed.add(e);
      }
    }
    return new ImmutableIterableWrapper(this, removed);
  }
}
