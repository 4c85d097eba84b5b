/*
 * Builds a localized refusal message when a user may not perform an operation on a workflow
 * package because of the projects the package is attached to; null means there is no objection.
 * The user defaults to the current user. Each project that uses the package is tested with
 * isAccessible, and the names of the projects that fail are joined into the message.
 */
package jetbrains.youtrack.workflow.ext;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;
import jetbrains.youtrack.core.persistent.ProjectImpl;
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.scripts.persistence.PackageAccessController;
import jetbrains.youtrack.workflow.persistent.WorkflowMethods;

public class WorkflowPackageAccessController implements PackageAccessController {
  public WorkflowPackageAccessController() {
  }

  public String getAccessMessage(Entity pkg, Entity givenUser, final Operation operation) {
    final Wrappers._T<Entity> user = new Wrappers._T<Entity>(givenUser);
    // A null user stands for the current user from the currentUser bean. The Wrappers holder lets
    // the anonymous filter below read the replaced value.
    if (EntityOperations.equals(user.value, null)) {
      user.value = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
    }
    final Iterable<Entity> usages = WorkflowMethods.getProjectUsages(pkg);
    // A package attached to no project is never blocked.
    if (QueryOperations.getSize(usages) == 0) {
      return null;
    }
    Iterable<Entity> noAccessProjects = Sequence.fromIterable(usages).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return !(DnqUtils.<ProjectImpl>getPersistentClassInstance(it, "Project").isAccessible(operation, user.value, it));
      }
    });
    if (QueryOperations.isEmpty(noAccessProjects)) {
      return null;
    }
    // The message arguments are the operation name in lower case, the package name, and the
    // inaccessible project names joined by ", ". For example: "update", "my-wf", "Alpha, Beta". A
    // project with no name is shown as IssueFolderImpl's null name.
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Workflow.Can_t_{update}_workflow_{1}_becase_it_s_attached_to_projects_that_you_can_t_update_{list_of_projects}", new Object[]{operation.name().toLowerCase(), PrimitiveAssociationSemantics.get(pkg, "name", String.class, null), IterableUtils.join(Sequence.fromIterable(noAccessProjects).select(new ISelector<Entity, String>() {
      public String select(Entity it) {
        return PrimitiveAssociationSemantics.get(it, "name", String.class, IssueFolderImpl.getNullName());
      }
    }), ", ")});
  }
}
