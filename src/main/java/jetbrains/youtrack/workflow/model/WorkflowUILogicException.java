/*
 * An exception that carries two messages: the log message and cause go to LogicException, while
 * getLocalizedMessage returns the separate localizedMessage text given to the constructor.
 */
package jetbrains.youtrack.workflow.model;

import jetbrains.mps.webr.runtime.templateComponent.LogicException;

public class WorkflowUILogicException extends LogicException {

  private String localizedMessage;

  public WorkflowUILogicException(String logMessage, String localizedMessage, Exception e) {
    super(logMessage, e);
    this.localizedMessage = localizedMessage;
  }

  @Override
  public String getLocalizedMessage() {
    return localizedMessage;
  }
}
