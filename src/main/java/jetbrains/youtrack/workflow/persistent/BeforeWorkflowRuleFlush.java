/*
 * Checks and stamps a script entity just before it is flushed. The main branch runs only when the
 * script is new or its text or name changed, and the path depends on the owning workflow. If
 * isMpsPackage is false and the workflow is not predefined and unmodified, it resets the
 * workflow's updated date and records the time and current user on the script. If isMpsPackage is
 * true, it requires non-empty text and a loadable rule, then copies that rule's name onto the
 * script. New scripts are then attached to each project that uses the workflow.
 */
package jetbrains.youtrack.workflow.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.scripts.persistence.BeforeScriptFlush;
import jetbrains.youtrack.scripts.persistence.WorkflowImpl;
import jetbrains.youtrack.workflow.model.Rule;

public class BeforeWorkflowRuleFlush implements BeforeScriptFlush {
  public void beforeFlush(Entity script) {
    // Flushes where neither text nor name changed skip all checks and stamping, but a new script
    // still reaches the attach step below.
    if (EntityOperations.isNew(script) || EntityOperations.hasChanges((TransientEntity) script, "script") || EntityOperations.hasChanges((TransientEntity) script, "name")) {
      if (!((WorkflowImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(script, "workflow"), "Workflow")).isMpsPackage(AssociationSemantics.getToOne(script, "workflow"))) {
        // A predefined workflow that is still unmodified keeps its dates and author untouched.
        if (!((WorkflowImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(script, "workflow"), "Workflow")).isPredefinedUnmodified(AssociationSemantics.getToOne(script, "workflow"))) {
          ((WorkflowImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(script, "workflow"), "Workflow")).resetUpdatedDate(AssociationSemantics.getToOne(script, "workflow"));
          // Without a current user the script's updated time and author stay as they were, though
          // the workflow's date was already reset.
          if (!EntityOperations.equals(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), null)) {
            PrimitiveAssociationSemantics.set(script, "updated", System.currentTimeMillis());
            DirectedAssociationSemantics.setToOne(script, "updatedBy", ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
          }
        }
      } else {
        // Outside the stage window this returns from the whole method, so a new script is also not
        // attached to projects on this flush.
        if (!LoadedRules.isCorrectStage()) {
          return;
        }
        if (isEmpty(PrimitiveAssociationSemantics.getBlobAsString(script, "script"))) {
          // Both alternatives carry the same localized message; only the non-removed case ties the
          // error to the script entity.
          throw EntityOperations.isRemoved(script) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("WorkflowRule.Script_is_empty", new Object[0]))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("WorkflowRule.Script_is_empty", new Object[0]), (TransientEntity) script));
        }
        Rule rule;
        if ((rule = WorkflowRuleMethods.loadMpsRule(script)) == null) {
          throw EntityOperations.isRemoved(script) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("WorkflowRule.Loaded_rule_is_null", new Object[0]))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("WorkflowRule.Loaded_rule_is_null", new Object[0]), (TransientEntity) script));
        }

        // The loaded rule's name overwrites the script's name, so a rename that disagrees with the
        // rule's own name does not survive the flush.
        PrimitiveAssociationSemantics.set(script, "name", rule.getName(), String.class);
      }
    }
    if (EntityOperations.isNew(script)) {
      // Each project that already uses the workflow gets the new script attached, one attach call
      // per project.
      Sequence.fromIterable(WorkflowMethods.getProjectUsages(AssociationSemantics.getToOne(script, "workflow"))).visitAll(new IVisitor<Entity>() {
        public void visit(Entity it) {
          WorkflowRuleMethods.attach(script, it);
        }
      });
    }
  }

  /**
   * Treats null and the zero-length string alike, so a script with no text blob fails the
   * emptiness check above.
   */
  public static boolean isEmpty(String value) {
    return value == null || value.length() == 0;
  }
}
