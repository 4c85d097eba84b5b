/*
 * Base for workflow scripting contexts; it keeps the fully qualified name of the rule being run
 * and resolves the stored script from that name, while subclasses supply the project.
 */
package jetbrains.youtrack.workflow.model;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.scripts.model.AbstractScriptingContext;
import jetbrains.youtrack.scripts.persistence.ScriptFullName;
import jetbrains.youtrack.scripts.persistence.ScriptImpl;

public abstract class AbstractWorkflowContext extends AbstractScriptingContext {
  private String myRuleFqName;

  public AbstractWorkflowContext() {
  }

  public abstract Entity getProject();

  /**
   * Looks up the script by the name given to setRuleFqName, so that setter must be called first.
   */
  public Entity getScript() {
    return ScriptImpl.find(new ScriptFullName(this.getRuleFqName()));
  }

  public String getRuleFqName() {
    return myRuleFqName;
  }

  public void setRuleFqName(String value) {
    myRuleFqName = value;
  }
}
