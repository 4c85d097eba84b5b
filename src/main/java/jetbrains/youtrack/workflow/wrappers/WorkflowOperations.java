/*
 * Static helpers for workflow scripts that turn script-side wrappers back into persistent entities
 * and answer with wrapped sequences. getValuesFor walks from project to custom field to bundle to
 * list a field's values. getIssues runs a search on behalf of a user, optionally scoped to a
 * project, saved query or tag. Type checks and casts go through DnqUtils, and resolvers come from
 * the valueResolveUtil bean.
 */
package jetbrains.youtrack.workflow.wrappers;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.customfields.complex.common.BundleProjectCustomFieldImpl;
import jetbrains.charisma.customfields.complex.common.FieldBundleImpl;
import jetbrains.charisma.persistent.IssueFolderUtil;
import jetbrains.charisma.smartui.parser.search.RequestBuilderFactory;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.LocalizationObject;
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.parser.RequestBuilder;
import jetbrains.youtrack.api.workflow.wrappers.IterableWrapperFactory;
import jetbrains.youtrack.api.workflow.wrappers.PropertyValueResolver;
import jetbrains.youtrack.api.workflow.wrappers.WorkflowSequence;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;
import jetbrains.youtrack.core.persistent.ProjectImpl;
import jetbrains.youtrack.scripts.wrappers.ArrayWrapper;
import jetbrains.youtrack.scripts.wrappers.EntityValueResolver;
import jetbrains.youtrack.scripts.wrappers.ImmutableIterableWrapper;
import jetbrains.youtrack.scripts.wrappers.PersistentEntityWrapper;
import jetbrains.youtrack.scripts.wrappers.ValueResolveUtil;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class WorkflowOperations {
  /**
   * Shared sequence returned whenever an input has the wrong entity type, so those paths allocate
   * nothing.
   */
  private static final WorkflowSequence EMPTY = new ArrayWrapper(null);

  /**
   * Each step must match the expected persistent type or the result is EMPTY: the wrapper's entity
   * must be a Project, the named custom field a BundleProjectCustomField, and its bundle a
   * FieldBundle. The bundle's sorted values are then wrapped with the resolver for that field on
   * Issue.
   */
  public static WorkflowSequence getValuesFor(IterableWrapperFactory iterableWrapperFactory, PersistentEntityWrapper projectWrapper, String fieldName) {
    if (projectWrapper == null) {
      return new ArrayWrapper(null);
    }

    Entity project;
    if (!DnqUtils._instanceOf(projectWrapper.getEntity(), "Project")) {
      return EMPTY;
    } else {
      project = DnqUtils.cast(projectWrapper.getEntity(), "Project");
    }
    ProjectImpl projectStatic = DnqUtils.getPersistentClassInstance(project, "Project");
    Entity field = projectStatic.getProjectCustomField(fieldName, project);
    if (!DnqUtils._instanceOf(field, "BundleProjectCustomField")) {
      return EMPTY;
    }

    BundleProjectCustomFieldImpl fieldStatic = DnqUtils.getPersistentClassInstance(DnqUtils.cast(field, "BundleProjectCustomField"), "BundleProjectCustomField");
    Entity bundle = fieldStatic.getBundle(DnqUtils.cast(field, "BundleProjectCustomField"));

    if (!DnqUtils._instanceOf(bundle, "FieldBundle")) {
      return EMPTY;
    }

    FieldBundleImpl bundleStatic = DnqUtils.getPersistentClassInstance(DnqUtils.cast(bundle, "FieldBundle"), "FieldBundle");
    Iterable<Entity> fields = bundleStatic.getSorted(DnqUtils.cast(bundle, "FieldBundle"));

    PropertyValueResolver res = ((ValueResolveUtil) ServiceLocator.getBean("valueResolveUtil")).getPropertyValueResolver(iterableWrapperFactory, project, "Issue", fieldName);
    if (res == null) {
      // A bundle field with no resolver for the Issue property is reported to the user as a logic
      // error naming the type, the field and the project, with IssueFolderImpl's null name as the
      // default project name.
      throw new LocalizedLogicException(new LocalizationObject("WorkflowOperations.Can_not_resolve_property_{0}_{1}in_project_{2}", new Object[]{"Issue", fieldName, PrimitiveAssociationSemantics.get(project, "name", String.class, IssueFolderImpl.getNullName())}));
    }
    return new ImmutableIterableWrapper(res, fields);
  }

  /**
   * Project stays null when no wrapper is given, and the wrapper's entity is taken only as a
   * Project; the resolver lookup itself is delegated to valueResolveUtil.
   */
  public static EntityValueResolver getProjectEntityValueResolver(IterableWrapperFactory iterableWrapperFactory, PersistentEntityWrapper projectWrapper, String typeName, boolean multiple) {
    Entity project = null;
    if (projectWrapper != null) {
      project = DnqUtils.as(getEntityOrNullForProject(projectWrapper), "Project");
    }
    return ((ValueResolveUtil) ServiceLocator.getBean("valueResolveUtil")).getProjectEntityValueResolver(iterableWrapperFactory, project, typeName, multiple);
  }

  /**
   * Without a user entity the result is EMPTY, and this happens before any principal is set.
   * Otherwise the query, with null read as an empty string, runs with the user as temporary server
   * principal, which the finally block clears on every exit from the try, including the early
   * return.
   */
  public static WorkflowSequence getIssues(IterableWrapperFactory iterableWrapperFactory, PersistentEntityWrapper me, Object contextWrapper, String query) {
    Entity meUser = DnqUtils.as(getEntityOrNullForUser(me), "User");
    if (EntityOperations.equals(meUser, null)) {
      return EMPTY;
    }

    query = StringUtils.defaultString(query);

    try {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(meUser);

      Entity context = null;
      if (contextWrapper != null) {
        context = resolveContextFolder(iterableWrapperFactory, contextWrapper);
        // A context that was given but matches no project, saved query or tag yields an
        // ArrayWrapper over null instead of a search over all issues.
        if (EntityOperations.equals(context, null)) {
          return new ArrayWrapper(null);
        }
      }
      RequestBuilder rb = ((RequestBuilderFactory) ServiceLocator.getBean("requestBuilderFactory")).newRequestBuilder(query, context);
      // The builder is bound to the user, and secure() and sort() are applied before the issues
      // are fetched; with a context, that folder's custom issue order is then applied on top.
      Iterable<Entity> resultIssues = rb.me(meUser).secure().sort().issues();
      if (!EntityOperations.equals(context, null)) {
        resultIssues = IssueFolderUtil.getOrderedIssuesProvider(context).applyCustomOrder(resultIssues, null);
      }
      return (WorkflowSequence) ((ValueResolveUtil) ServiceLocator.getBean("valueResolveUtil")).getValueResolver(iterableWrapperFactory).wrap(resultIssues);
    } finally {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
    }
  }

  /**
   * Tries Project, then SavedQuery, then IssueTag, unwrapping the same script value with each
   * type's resolver; the first non-null match wins, so a value accepted by several resolvers
   * resolves as the earliest of these types.
   */
  private static Entity resolveContextFolder(IterableWrapperFactory iterableWrapperFactory, @NotNull Object contextWrapper) {
    Entity res = DnqUtils.as(getProjectEntityValueResolver(iterableWrapperFactory, null, "Project", false).unwrap(contextWrapper), "Project");
    if (!EntityOperations.equals(res, null)) {
      return res;
    }
    res = DnqUtils.as(getProjectEntityValueResolver(iterableWrapperFactory, null, "SavedQuery", false).unwrap(contextWrapper), "SavedQuery");
    if (!EntityOperations.equals(res, null)) {
      return res;
    }
    res = DnqUtils.as(getProjectEntityValueResolver(iterableWrapperFactory, null, "IssueTag", false).unwrap(contextWrapper), "IssueTag");
    if (!EntityOperations.equals(res, null)) {
      return res;
    }
    return null;
  }

  /**
   * A missing wrapper gives a null entity rather than an exception.
   */
  private static Entity getEntityOrNullForProject(PersistentEntityWrapper project) {
    if (null != project) {
      return project.getEntity();
    }
    return null;
  }

  private static Entity getEntityOrNullForUser(PersistentEntityWrapper me) {
    if (null != me) {
      return me.getEntity();
    }
    return null;
  }
}
