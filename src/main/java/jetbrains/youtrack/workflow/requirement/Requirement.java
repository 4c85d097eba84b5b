/*
 * Base holder for a requirement's name and context key, with accessors that subclasses may
 * override.
 */
package jetbrains.youtrack.workflow.requirement;

public class Requirement {

  private String myName;
  private String myCtxKey;

  public Requirement() {
  }

  public Requirement(String name) {
    // The name is set through the overridable setter, so a subclass that overrides setName, such
    // as FieldRequirement, receives the value.
    this.setName(name);
  }

  public String getName() {
    return myName;
  }

  public void setName(String value) {
    myName = value;
  }

  public String getCtxKey() {
    return myCtxKey;
  }

  public void setCtxKey(String value) {
    myCtxKey = value;
  }
}
