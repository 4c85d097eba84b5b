package jetbrains.youtrack.workflow.requirement;

/**
 * Base holding a requirement's name and context key. Subclasses may keep the name elsewhere by
 * overriding its accessors.
 */
public class Requirement {

  private String myName;
  private String myCtxKey;

  public Requirement() {
  }

  public Requirement(String n) {
    this.setName(n);
  }

  public String getName() {
    return myName;
  }

  public void setName(String v) {
    myName = v;
  }

  public String getCtxKey() {
    return myCtxKey;
  }

  public void setCtxKey(String v) {
    myCtxKey = v;
  }
}
