// Stand-in for the host's job execution: a unit of background work that a JobProcessor runs; see README, "Stand-ins".
package jetbrains.exodus.core.execution;

public abstract class Job {
  protected Job() {
  }

  protected abstract void execute() throws Throwable;

  public String getName() {
    return getClass().getName();
  }

  public String getGroup() {
    return null;
  }
}
