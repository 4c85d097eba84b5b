/*
 * A named field requirement with an optional TypeRequirement. getName may replace the stored name
 * with a script parameter's actual name. This happens when the "workflowParametrization" feature
 * is on and the current scripting context has a script whose workflow is not an MPS package.
 * equals compares names through getName and types through TypeRequirement.equals.
 */
package jetbrains.youtrack.workflow.requirement;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.features.FeatureFlag;
import jetbrains.youtrack.scripts.model.ScriptingContextHolder;
import jetbrains.youtrack.scripts.persistence.WorkflowImpl;
import jetbrains.youtrack.workflow.model.AbstractWorkflowContext;
import jetbrains.youtrack.workflow.persistent.WorkflowRuleMethods;

public class FieldRequirement extends Requirement {

  /**
   * Holds the name for this class. setName and getName are overridden, so Requirement's own name
   * field stays unset for field requirements.
   */
  private String name;
  private TypeRequirement myType;

  public FieldRequirement() {
  }

  public FieldRequirement(String name) {
    // super(name) calls the overridden setName, so the name lands in this.name. Giving name an
    // initializer would overwrite it after this call.
    super(name);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (other == null || !(other instanceof FieldRequirement)) {
      return false;
    }
    FieldRequirement that = (FieldRequirement) other;
    // Names are compared through getName, so with parametrization on, both sides resolve to their
    // actual names in the current context.
    if (isNotEqual(this.getName(), that.getName())) {
      return false;
    }

    return this.getType() != null ? this.getType().equals(that.getType()) : that.getType() == null;
  }

  public String getName() {
    // With the feature flag off, the stored name is returned as is and no context lookup happens.
    if (!((FeatureFlag) ServiceLocator.getBean("workflowParametrization")).isEnabled()) {
      return this.name;
    }

    AbstractWorkflowContext context = (AbstractWorkflowContext) ((ScriptingContextHolder) ServiceLocator.getBean("scriptingContextHolder")).get();
    if (context == null) {
      return this.name;
    }

    final Entity script = context.getScript();
    // Parameter lookup runs only when there is a script and its workflow is not an MPS package;
    // every other case falls through to the stored name.
    if (!EntityOperations.equals(script, null) && !((WorkflowImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(script, "workflow"), "Workflow")).isMpsPackage(AssociationSemantics.getToOne(script, "workflow"))) {
      // The parameter is looked up by the stored name, for the script and the context's project.
      Entity parameter = WorkflowRuleMethods.getParameter(script, context.getProject(), this.name);
      if (EntityOperations.equals(parameter, null)) {
        return this.name;
      }
      // Only an EntityScriptParameter carries an "actualName". For example, with stored name
      // "Assignee" and an entity parameter whose actualName is "Owner", getName returns "Owner",
      // while a primitive parameter keeps "Assignee".
      if (DnqUtils._instanceOf(parameter, "PrimitiveScriptParameter")) {
        return this.name;
      }
      return PrimitiveAssociationSemantics.get(DnqUtils.cast(parameter, "EntityScriptParameter"), "actualName", String.class, null);
    }
    return this.name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public TypeRequirement getType() {
    return this.myType;
  }

  public void setType(TypeRequirement type) {
    this.myType = type;
  }

  /**
   * Returns false when both values are null and true when exactly one is null; otherwise it defers
   * to equals.
   */
  private static boolean isNotEqual(Object obj1, Object obj2) {
    return obj1 != null ? !obj1.equals(obj2) : obj1 != obj2;
  }
}
