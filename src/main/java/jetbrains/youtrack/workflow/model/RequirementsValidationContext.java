/*
 * Workflow context with no issue, carrying only a rule name and a fixed project.
 */
package jetbrains.youtrack.workflow.model;

import jetbrains.exodus.entitystore.Entity;

public class RequirementsValidationContext extends AbstractWorkflowContext {
  private Entity project;

  public RequirementsValidationContext(String scriptFqName, Entity project) {
    setRuleFqName(scriptFqName);
    this.project = project;
  }

  @Override
  public Entity getProject() {
    // Returned as given, not resolved through an issue.
    return project;
  }
}
